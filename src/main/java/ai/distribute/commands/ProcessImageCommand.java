/*
 * Processes one image at rootPath/filename and returns its diagnosis and edge sets as a JSON
 * string. It also tallies, in the shared "shapeCount" map, how many images produced each number of
 * edge sets.
 */
package ai.distribute.commands;

import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.computeEngine.Command;
import ai.graph.Tuple;
import ai.service.imp.ImageProcess;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessImageCommand extends Command {
    private final static long	serialVersionUID	= 5725595288123710385L;

    private String				filename;
    private String				rootPath;

    @Override
    protected Object execute() {
        return diagnoseImg2Str(filename);
    }

    public ProcessImageCommand(String rootPath, String filename) {

        this.filename = filename;
        this.rootPath = rootPath;
    }

    @SuppressWarnings("unchecked")
    private String diagnoseImg2Str(String fileUrl) {
        Map<String, Object> procResults = ImageProcess.process(rootPath + "/" + filename);
        // The result map must hold a non-null TUPLES list, because its size becomes the tally key.
        List<Set<Tuple<Integer>>> edgeSet = (List<Set<Tuple<Integer>>>)procResults.get("TUPLES");
        String dummyDiag = (String)procResults.get("DIAGNOSE");

        DistributedConcurrentHashMap<Object, Object> m = getLocalMap("shapeCount");
        // The first image with n edge sets stores 1 under n. If key 3 already holds 4, replace(3,
        // 4, 5) succeeds. If another node set it to 5 first, the replace fails, the loop rereads 5
        // and then stores 6.
        if (m.putIfAbsent(edgeSet.size(), 1) != null) {
            // retry until the increment wins against concurrent updates
            int currentCount = (int)m.get(edgeSet.size());
            while (!m.replace(edgeSet.size(), currentCount, currentCount + 1)) {
                currentCount = (int)m.get(edgeSet.size());
            }
        }

        return packageJson(dummyDiag, edgeSet);

    }

    /**
     * If JSONException is thrown, the stack trace is printed and null is returned instead of a
     * string.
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
