/*
 * Runs BP training locally by passing each existing training directory under the input path, along
 * with the output directory, to BPTrainingLocaly.bpProcess. recordImage and getImageRecords store
 * and read the trace of trained image names in outDir, which main replaces with the chosen output
 * directory.
 */
package ai.test.bp;

import ai.test.TestUtil;
import ai.training.bp.BPTrainingLocaly;

import java.io.File;
import java.util.HashSet;

public class TestBP extends TestUtil {
    /**
     * These private flags hide the inherited ones inside this class, while TestUtil's own methods
     * still read TestUtil's flags.
     */
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    static {
        _DEBUG_1 = true;
    }

    private static int totalCount = 0;
    private static String[] inouts = {
            "D:/Test/sample/rjh",
            "D:/Test/Debug"
    };

    /**
     * Starts at the default, and main overwrites it with options[1] before training begins.
     */
    private static String outDir = inouts[1];

    // 记录训练过的图片，带全路径
    public static void recordImage(String image) {
        setTraceMark(outDir, image);
    }

    // 获取训练过的图片
    public static HashSet<String> getImageRecords() {
        return getTraceMark(outDir);

    }

    public static void main (String[] args) {
        // 解析命令行参数
        String[] options = handlOptions(args, inouts);

        // 输入
        String inDir = options[0];
        // 输出
        outDir = options[1];

        // 训练目录
        String[] dirs = {
                "/"
        };

        for (String dir:dirs) {
            // With the single entry "/", this gives the input directory with a trailing slash,
            // e.g. "D:/Test/sample/rjh/".
            String fdir = inDir+dir;
            // One by one
            BPTrainingLocaly processer = new BPTrainingLocaly();
            // Paths that are not directories are skipped, so totalCount counts only the
            // directories actually processed.
            if(new File(fdir).isDirectory()) {
                processer.bpProcess(fdir,outDir);
                ++totalCount;
            }
        }
    }
}
