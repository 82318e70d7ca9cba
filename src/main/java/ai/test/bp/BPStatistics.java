/*
 * Measures ImageSplitBP's error over every file in an input directory. Each file is recognized
 * through getData and scored by bp.getError, and a "name,error,seconds" line is appended to a
 * timestamped CSV in the output directory. After the loop, the mean and variance of all errors and
 * the parameter tag are appended to that CSV.
 */
package ai.test.bp;

import ai.bp.ImageSplitBP;
import ai.bp.utils.SplitParametersGraph;
import ai.service.imp.ImageProcess;
import ai.test.TestUtil;
import ai.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BPStatistics extends TestUtil {
    /**
     * Defaults used when no arguments are given: index 0 is the input image directory, index 1 is
     * the output directory for the CSV.
     */
    private static String[] dirs = {
            "D:/Test/sample/rjh",
            "D:/Test/Debug"
    };

    /**
     * Selects the branch in getData; 4 chooses ImageProcess.process.
     */
    private static final int _APPROACH_BP_TARGET = 4;

    /**
     * Captured once at class load, so a whole run writes to a single CSV file.
     */
    private static Date date = new Date();
    private static Date d1, d2;
    private static long time = 0;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

    public static void main (String[] args) {
        // 解析命令行参数
        String[] options = handlOptions(args, dirs);

        String filename = options[1]+"/"+"BPStatistics-"+sdf.format(date)+".csv";
        // 输入
        String dir = options[0];


        ImageSplitBP bp = new ImageSplitBP();
        SplitParametersGraph spg = new SplitParametersGraph();
        // Parameters are loaded before the tag is built, and that tag is printed and also written
        // at the end of the CSV.
        spg.readParameterFile();
        String paraStr = spg.stringParamsTag();

        // 集合当前文件夹所有图片
        ArrayList<File> files = FileUtils.getListFiles(dir);
        ArrayList<Double> errors = new ArrayList<>();
        int count = files.size();

        if(_DEBUG_1) {
            System.out.println(paraStr);
        }
        for (File file : files) {
            if(_DEBUG_1) {
                System.out.println(file.getName());
                // The timing values are only updated when debugging is on. Otherwise time stays 0
                // and every CSV row records 0 seconds.
                d1 = new Date();
            }

            // 计算结果
            double error = bp.getError(file.getName(), getData(file.getAbsolutePath()));
            errors.add(error);
            if(_DEBUG_1) {
                d2 = new Date();
                long diffInMillies = Math.abs(d2.getTime() - d1.getTime());
                // Truncates to whole seconds, e.g. 125400 ms gives 125, printed as "2m 5s".
                time = TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);

                System.out.println("\nImage Name:   "+file.getName());
                System.out.println("Error:        "+error);
                System.out.println("Process Time: "+time/60+"m "+time%60+"s");
            }

            // 将单张图片的误差和耗时写入文件
            writeParameters(filename,file.getName(),error,time);
            if(_DEBUG_1) {
                // The pre-decrement shows the count left after this image, reaching 0 on the last
                // one.
                System.out.println("\n-------- The number of remaining image: "+ --count+" -------------\n");
            }
        }

        double mean = calcMeanValue(errors);
        double variance = calcVariance(errors);

        // 将均值写入文件
        writeTxt(filename,"\nMean value,"+mean+",Variance,"+variance);
        writeTxt(filename,"\n"+paraStr);
    }

    public static void writeParameters(String filename, String image, double error, long diff) {
        String str = image+","+error+","+diff;
        writeTxt(filename,str);
    }

    /**
     * 提取金额
     * @param target 图片
     */
    private static Map<String, ?> getData(String target) {
        Map<String, ?> result = new HashMap<>();
        // With the constant set to 4, only ImageProcess.process runs. Cases 0 to 3 call recognize,
        // and any other value returns the empty map.
        switch (_APPROACH_BP_TARGET) {
            case 0:
            case 1:
            case 2:
            case 3:
                result = ImageProcess.recognize(target);
                break;
            case 4:
                result = ImageProcess.process(target);
                break;
            default:
                break;
        }

        return result;
    }
}
