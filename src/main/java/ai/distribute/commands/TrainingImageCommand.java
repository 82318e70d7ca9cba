/*
 * Trains on every file listed under a directory and merges the resulting eigen values into three
 * shared maps. It returns the count from ImageTraining.trainingDiagnose as a decimal string. First
 * it passes the double[] stored under "paras" in "RJH_TRAINING_MAP" to a ModelBayesianGraph. Then
 * trainingDiagnose fills three local maps, indexed by _AREAS, _STRIP and _STRUC, whose values are
 * Double[]. Each entry is serialized with EigenUtils.toString and merged into the shared map named
 * at the same index of rmiMaps.
 */
package ai.distribute.commands;

import ai.bp.utils.ModelBayesianGraph;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.computeEngine.Command;
import ai.graph.Tuple;
import ai.training.image.ImageTraining;
import ai.utils.FileUtils;
import ai.utils.eigens.EigenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingImageCommand extends Command {
    private static boolean		_DEBUG_1			= false;
    private static boolean		_DEBUG_2			= false;
    private static boolean		_DEBUG_3			= false;

    /**
     * _COUNT sets how many local and shared maps are built, and indices 0 to 2 must line up with
     * rmiMaps, so the two change together.
     */
    private final static int	_COUNT				= 3;
    private final static int	_AREAS				= 0;
    private final static int	_STRIP				= 1;
    private final static int	_STRUC				= 2;

    static {
        // Turns _DEBUG_1 on when the class loads, so every run prints the model parameters.
        _DEBUG_1 = true;
    }

    /**
     * The order matches _AREAS, _STRIP and _STRUC: maps[i] is merged into the shared map named
     * rmiMaps[i].
     */
    private static String[]		rmiMaps				= { "areaEigen", "stripEigen", "structure" };

    /**
     * These are set only when _DEBUG_2 is on, and are used only for its elapsed-time line.
     */
    long						time_1_start		= 0;
    long						time_2_end			= 0;

    private final static long	serialVersionUID	= 5725595288123710385L;
    /**
     * Because the field is static, it counts debug-mode runs across all instances in this JVM.
     */
    private static long			agent_count			= 1;
    private String				filename;
    private String				type;

    @Override
    protected Object execute() {
        return diagnoseImg2Str(filename, type);
    }

    /**
     * Unlike the other image commands, filename is used as the full directory path, with no root
     * prefix.
     */
    public TrainingImageCommand(String filename, String type) {

        this.filename = filename;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    private String diagnoseImg2Str(String fileUrl, String type) {

        DistributedConcurrentHashMap<Object, Object> map = getLocalMap("RJH_TRAINING_MAP");
        // The value stored under "paras" must be a double[], otherwise the cast throws
        // ClassCastException.
        double[] paras = (double[])map.get("paras");
        ModelBayesianGraph model = new ModelBayesianGraph();
        model.update(paras);
        if (_DEBUG_1) System.out.println("[DEBUG-1] The Current Training Parmeters:\n" + model.stringParamsTag());

        String returnStr = "";
        int totalCount = 0;
        @SuppressWarnings("rawtypes")
        Map[] maps = new Map[_COUNT];
        @SuppressWarnings("rawtypes")
        DistributedConcurrentHashMap[] dmaps = new DistributedConcurrentHashMap[_COUNT];

        for (int i = 0; i < maps.length; i++) {
            maps[i] = new HashMap<String, Double[]>();
            dmaps[i] = getLocalMap(rmiMaps[i]);
        }

        ArrayList<File> files = FileUtils.getListFiles(fileUrl);
        // trainingDiagnose fills the three local maps in place. Since totalCount starts at 0, the
        // result equals this single return value.
        totalCount += ImageTraining.trainingDiagnose(files, type, maps);
        if (_DEBUG_2) System.out.println("[DEBUG-1]-Current diagnosed files before while : " + files.size());

        if (_DEBUG_2) time_1_start = System.currentTimeMillis();

        String eigenStr = "";

        //DISTRIBUTED
        for (int i = 0; i < maps.length; i++) {
            Iterator<Map.Entry<String, Double[]>> iter = maps[i].entrySet().iterator();
            while (iter.hasNext()) {

                Map.Entry<String, Double[]> entry = iter.next();
                String keyseq = entry.getKey();
                Double[] eigens = entry.getValue();
                eigenStr = EigenUtils.toString(eigens);
                if (_DEBUG_3) System.out.println(keyseq + " : " + eigenStr);

                // Across retries the local eigens stay fixed and only the stored string is reread,
                // so each pass merges the same local values with the latest stored value.
                if (dmaps[i].putIfAbsent(keyseq, eigenStr) != null) {
                    // merge with the stored eigens, retrying while other nodes update the same key
                    String eigenOld = (String)dmaps[i].get(keyseq);
                    Double[] oldCount = EigenUtils.string2Double(eigenOld);
                    Double[] currentCount = EigenUtils.mergeValue(eigens, oldCount);
                    eigenStr = EigenUtils.toString(currentCount);
                    while (!dmaps[i].replace(keyseq, eigenOld, eigenStr)) {
                        eigenOld = (String)dmaps[i].get(keyseq);
                        oldCount = EigenUtils.string2Double(eigenOld);
                        currentCount = EigenUtils.mergeValue(eigens, oldCount);
                        eigenStr = EigenUtils.toString(currentCount);
                    }

                }
            }

        }

        if (_DEBUG_2) {
            time_2_end = System.currentTimeMillis();
            System.out.println("-Area Map Size after while " + maps[_AREAS].size());
            System.out.println("-Strip Map Size after while " + maps[_STRIP].size());
            System.out.println("-Structure Map Size after while " + maps[_STRUC].size());
            System.out.println("-Totally time used : " + (time_2_end - time_1_start));
            System.out.println("-Totally finished Commands : " + agent_count++);
        }

        // Appending to the empty string turns the count into text, so 12 becomes "12".
        returnStr += totalCount;

        return returnStr;

    }

    /**
     * If JSONException is thrown, the stack trace is printed and null is returned.
     */
    public String packageJson(String diag, List<Set<Tuple<Integer>>> setlist) {

        String str = null;
        JSONObject json = new JSONObject();
        try {
            json.put("result", diag);
            json.put("sets", setlist);
            str = json.toString();
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return str;
    }

}
