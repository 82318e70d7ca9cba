/*
 * Runs as a distributed Command that works on the images under rootPath/filename. The constant
 * _APPROACH_BP_TARGET fixes which path training takes; with 4 it always takes the loss path. That
 * path reads a double[] stored under "paras" in the shared "bpCount" map, passes it to a
 * ModelBayesianGraph, and returns the "DIAGNOSE" entry from ImageProcess.process. The area path
 * instead fills a ParametersMatrix from comma-separated integer strings in the same map and hands
 * the listed files to ImageTraining.distributeTraining.
 */
package ai.distribute.commands;

import ai.bp.matrix.ParametersMatrix;
import ai.bp.utils.ModelBayesianGraph;
import ai.bp.utils.SplitParametersGraph;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.computeEngine.Command;
import ai.service.imp.ImageProcess;
import ai.training.image.ImageTraining;
import ai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class BPImageCommand extends Command {
    private static boolean		_DEBUG_1					= false;
    private static boolean		_DEBUG_2					= false;
    private static boolean		_DEBUG_3					= false;
    private final static long	serialVersionUID			= 4620810137143146595L;

    static {
        // Turns _DEBUG_1 on when the class loads, so every loss-path run prints the model
        // parameters to standard output.
        _DEBUG_1 = true;
    }
    /**
     * Values 0 to 3 select the area path and 4 the loss path; any other value leaves training
     * returning null.
     */
    private final static int	_APPROACH_BP_TARGET			= 4;

    private String				filename;
    private String				rootPath;

    @Override
    protected Object execute() {
        // The argument reaches training as target, but neither path builds its path from it; both
        // join the rootPath and filename fields.
        return training(filename);
    }

    public BPImageCommand(String rootPath, String filename){

        this.filename = filename;
        this.rootPath = rootPath;
    }

    /**
     * Writes rows 0 to 16, one row per three-letter key, so the matrix must accept those row
     * indices. A missing key gives null, and split then throws NullPointerException.
     */
    private void initParameters(ParametersMatrix pm, DistributedConcurrentHashMap<Object, Object> map){
        setParameters(pm, 0, (String)map.get("AMS")); //AMS
        setParameters(pm, 1, (String)map.get("AGD")); //AGD
        setParameters(pm, 2, (String)map.get("EGD")); //EGD
        setParameters(pm, 3, (String)map.get("NGD")); //NGD
        setParameters(pm, 4, (String)map.get("NGT")); //NGT

        setParameters(pm, 5, (String)map.get("EMR")); //EMR
        setParameters(pm, 6, (String)map.get("ERD")); //ERD
        setParameters(pm, 7, (String)map.get("AMN")); //AMN
        setParameters(pm, 8, (String)map.get("NRD")); //NRD
        setParameters(pm, 9, (String)map.get("ASI")); //ASI

        setParameters(pm, 10, (String)map.get("ASE")); //ASE
        setParameters(pm, 11, (String)map.get("EMS")); //EMS
        setParameters(pm, 12, (String)map.get("EDD")); //EDD
        setParameters(pm, 13, (String)map.get("NDD")); //NDD
        setParameters(pm, 14, (String)map.get("AXS")); //AXS

        setParameters(pm, 15, (String)map.get("EGT")); //EGT
        setParameters(pm, 16, (String)map.get("ACT")); //ACT
    }

    private void setParameters(ParametersMatrix pm, int row, String parameterString){
        // Item i of the list goes to column i, so "3,5,7" on row 2 sets (2,0)=3, (2,1)=5 and
        // (2,2)=7. An empty item, as in "1,,2", makes parseInt throw NumberFormatException.
        String[] paras = parameterString.split(",");
        for(int i = 0; i < paras.length; i++){
            pm.setParameter(row, i, Integer.parseInt(paras[i]));
        }
    }

    public Object training(String target) {
        Object result = null;
        switch (_APPROACH_BP_TARGET) {
        case 0:
        case 1:
        case 2:
        case 3:
            result = trainingAsArea(target);
            break;
        case 4:
            result = trainingAsLoss();
            break;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private String trainingAsArea(String fileName){
        // The matrix comes from SplitParametersGraph, and initParameters then overwrites the cells
        // that the map strings cover.
        ParametersMatrix pm = new SplitParametersGraph().getParamsMatrix();
        DistributedConcurrentHashMap<Object, Object> map = getLocalMap("bpCount");
        initParameters(pm, map);
        ImageTraining bp = new ImageTraining();
        // The directory is built as rootPath + "/" + filename. A null rootPath becomes the text
        // "null".
        ArrayList<File> files = FileUtils.getListFiles(rootPath + "/" + filename);
        return bp.distributeTraining(files);
    }

    @SuppressWarnings("unchecked")
    private Object trainingAsLoss(){
        DistributedConcurrentHashMap<Object, Object> map = getLocalMap("bpCount");
        // The value stored under "paras" must be a double[], otherwise the cast throws
        // ClassCastException.
        double[] paras = (double[])map.get("paras");
        ModelBayesianGraph model = new ModelBayesianGraph();
        model.update(paras);
        if (_DEBUG_1) System.out.println("[DEBUG-1] The Current BP Parmeters:\n" + model.stringParamsTag());

        // Only the DIAGNOSE entry is returned, and any other entries that process produces are
        // dropped.
        Map<String, Object> procResults = ImageProcess.process(rootPath + "/" + filename);
        return procResults.get("DIAGNOSE");
    }

}
