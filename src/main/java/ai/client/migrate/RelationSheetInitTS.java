/*
 * Reads every sheet of the Excel workbook named on the command line, pairs the totality and
 * subtype columns row by row, and feeds the pairs to ProcessTotalitySubtypePairMapper jobs. main
 * walks the sheets in the order ExcelUtil lists them and finishes each one before starting the
 * next. getPairs loads the two columns, and generateTotalitySubtypePairs normalizes and
 * de-duplicates them. addTotalitySubtype builds one selector, edge repository and hash for the
 * sheet, splits the pairs into groups of ten and runs them all in one QueryContainer.
 */
package ai.client.migrate;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.store.EdgeRepository;
import ai.index.unindex.impl.UniHash;
import ai.learning.impl.ProcessTotalitySubtypePairMapper;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.mr.IMapper;
import ai.mr.container.QueryContainer;
import ai.utils.excel.ExcelUtil;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

public class RelationSheetInitTS {

    /**
     * Totality is read from column index 2 and subtype from index 0; pairs come from matching list
     * positions, so the two columns must line up row for row.
     */
    private static final int TOTALITY_COL_IDX = 2;
    private static final int SUB_TYPE_COL_IDX = 0;
    private static final int ROW_OFFSET = 1;

    public static void main(String[] argv) {
        if (argv.length != 1) {
            System.out.println("Arguments: <excel path>");
            return;
        }
        // The path is made absolute once and reused for every sheet.
        String excelPath = Paths.get(argv[0]).toAbsolutePath().toString();
        List<String> sheetNames = ExcelUtil.getSheetName(excelPath);
        for (String sheet : sheetNames) {
            List<Pair<String, String>> totalitySubtypePairs = getPairs(excelPath, sheet);
            addTotalitySubtype(totalitySubtypePairs);
            System.out.println("[DEBUG] addTotalitySubtype is done! The sheet is "+sheet);
        }
    }

    private static List<Pair<String, String>> getPairs(String excelPath, String sheet) {
        // The workbook is opened again for every sheet rather than shared across sheets.
        Workbook wb = ExcelUtil.getWorkbook(excelPath);
        List<String> totality = new ArrayList<>(), subtype = new ArrayList<>();
        totality.addAll(ExcelUtil.getExcelDataByColumn(wb, sheet, TOTALITY_COL_IDX, ROW_OFFSET));
        subtype.addAll(ExcelUtil.getExcelDataByColumn(wb, sheet, SUB_TYPE_COL_IDX, ROW_OFFSET));
        System.out.println("[DEBUG] Load data sheet: " + sheet);
        wb = null;
        // The pairs come from a HashSet, so the list follows hash order, not sheet row order, and
        // pairs that normalize to the same text appear once.
        List<Pair<String, String>> totalitySubtypePairs = new ArrayList<>(generateTotalitySubtypePairs(totality, subtype));
        return totalitySubtypePairs;
    }

    /**
     * SneakyThrows lets checked exceptions from the container's run or close escape without a
     * throws clause.
     */
    @SneakyThrows
    private static void addTotalitySubtype(Collection<Pair<String, String>> totalitySubtypePairs) {
        // These instances are created anew for each sheet and shared by every mapper registered
        // below.
        UniHash uniHash = new UniHash();
        EdgeRepository edgeRepo = new EdgeRepository();
        FactorsDao factorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
        IndexedFrequencyTable<Double> freqTable = new SelectedPhraseFrequencyTable(5120000);
        SingleSelectHybridTreeSelector selector =new SingleSelectHybridTreeSelector(freqTable, factorDao,
                uniHash, 0.67);
        // Batching trace: the first ten pairs fill the set; the eleventh registers a mapper for
        // those ten and starts a new set with cnt 1; nine more refill it. Twenty-five pairs give
        // mappers at pairs 11 and 21, plus a final one holding 5.
        int PRE_BATCH_SIZE = 10, cnt = 0;
        Collection<Pair<String, String>> totalitySubtypePairsInner = new HashSet<>();
        try (QueryContainer container = new QueryContainer();) {
            for (Pair<String, String> pair : totalitySubtypePairs) {
                System.out.println("Going to process: " + pair);
                if (cnt++ < PRE_BATCH_SIZE) {
                    totalitySubtypePairsInner.add(pair);
                    continue;
                }

                IMapper mapper = new ProcessTotalitySubtypePairMapper();
                Map<String, Object> param = new HashMap<>();
                param.put("selector", selector);
                param.put("edgeRepo", edgeRepo);
                param.put("targetAspect", "totality_subtype");
                param.put("totalitySubpairType", new HashSet<>(totalitySubtypePairsInner));
                mapper.setParameters(param);
                container.registerMapper(mapper);

                totalitySubtypePairsInner = new HashSet<>();
                totalitySubtypePairsInner.add(pair);
                cnt = 1;
            }
            // The last group holds between one and ten pairs; unlike the in-loop groups, its
            // parameter map also carries uniHash.
            if (!totalitySubtypePairsInner.isEmpty()) {
                // add totality subtype
                IMapper mapper = new ProcessTotalitySubtypePairMapper();
                Map<String, Object> param = new HashMap<>();
                param.put("uniHash", uniHash);
                param.put("selector", selector);
                param.put("edgeRepo", edgeRepo);
                param.put("targetAspect", "totality_subtype");
                param.put("totalitySubpairType", totalitySubtypePairsInner);
                mapper.setParameters(param);
                container.registerMapper(mapper);
            }
            // Registered mappers execute only here, after all groups exist; the try block then
            // closes the container.
            container.run();
        }
    }

    private static Collection<Pair<String, String>> generateTotalitySubtypePairs(List<String> totalityList,
                                                                                 List<String> subTypeList) {
        Set<Pair<String, String>> totalitySubtypePairs = new HashSet<>();
        // Positions come from the totality list, so a shorter subtype list throws
        // IndexOutOfBoundsException and extra subtype rows are ignored.
        for (int i = 0; i < totalityList.size(); i++) {
            String normedTotality = normalize(totalityList.get(i));
            String normedSubtype = normalize(subTypeList.get(i));
            totalitySubtypePairs.add(new ImmutablePair<>(normedTotality, normedSubtype));
        }
        return totalitySubtypePairs;
    }

    /**
     * Deletes every run of characters that is neither whitespace, a Unicode letter nor a digit,
     * e.g. "A-1 (x)" becomes "A1 x".
     */
    private static String normalize(String str) {
        return str.replaceAll("[^\\s\\p{L}\\p{N}]+", "");
    }

    /**
     * Orders pairs by the mean length of key and value, e.g. ("ab", "abcd") scores 3.0 and sorts
     * before ("abcd", "abcd") at 4.0.
     */
    private static class AverageLengthComparator implements Comparator<Pair<String, String>> {
        @Override
        public int compare(Pair<String, String> o1, Pair<String, String> o2) {
            double length1 = ((double) o1.getKey().length() + (double) o1.getValue().length()) / 2;
            double length2 = ((double) o2.getKey().length() + (double) o2.getValue().length()) / 2;
            return Double.compare(length1, length2);
        }
    }
}
