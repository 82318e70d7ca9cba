/*
 * Writes debugging output for area-based image recognition to disk: text summaries, cutout images
 * of single areas, and overlays drawn over a source image. Each output path starts from outDir and
 * is keyed by the input file name, cut at its first dot, so all outputs for one image end up
 * together. Overlays are drawn either with Graphics2D on the loaded image or into a flat pixel
 * buffer indexed row*width+col that is passed to setRGB. Cutouts fill an Integer[height][width]
 * canvas and pass it to ImageArrayUtils.writeImageFromArray. Where a method writes a file itself,
 * an IOException is printed and not rethrown, so the caller never sees the failure.
 */
package ai.assertion.image;

import ai.assertion.grid.GridAssertor;
import ai.filter.grid.AreaFilter;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.image.ImageRecognizer;
import ai.grid.impl.AreaImpl;
import ai.shape.Complexity;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;
import ai.utils.image.ImageArrayUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Static-only helper; none of its methods uses instance state inherited from GridAssertor.
 */
public class ImageAssertor extends GridAssertor {
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    static {
        // Only _DEBUG_1 is turned on, when the class loads; the other four flags keep their false
        // initial values.
        _DEBUG_1 = true;
    }
    /**
     * printFrontAreas writes this value as the only line of each params file it creates.
     */
    private static String egDir = "";
    private static String outDir = AiGlobal.AI_DIRS[1];
    /**
     * Format template where %s becomes the image name, e.g. image "scan.png" gives outDir +
     * "/scan/marks".
     */
    private static String outMarksDir = outDir + "/%s/marks";
    /**
     * Passed to every AreaFilter built here.
     */
    private static int _RED = 0;
    private static int _BLUE = 1;

    public static void printCentroid(String baseImg, List<Area<Integer>> areas, int shiftX, int shiftY) {
        File tmpFile = new File(baseImg);
        // The file name must contain a dot; the name is cut at the first one, so "cat.v2.jpg"
        // gives "cat".
        String imgName = tmpFile.getName().substring(0, tmpFile.getName().indexOf("."));
        String tmpOutdir = outDir + "/" + imgName + "_areas";
        FileUtils.mkdir(tmpOutdir);

        String imgOutpath = tmpOutdir + "/" + imgName + "_.jpg";
        String txtOutpath = tmpOutdir + "/" + "areainfo.txt";

        String debuginfo = "";
        AreaFilter<Integer> af = new AreaFilter<Integer>(_RED);
        // The distances run parallel to areas, so dist[i] describes areas.get(i).
        double[] dist = af.getDist2Centriod(areas);
        for (int i = 0; i < areas.size(); i++) {
            Area area = areas.get(i);
            int ftWidth = area.getCols();
            int ftHeight = area.getRows();

            // Each area adds one line, e.g. "area
            // 0:size:12,centriod:[..],complexity:..,dist:..,width and height:4,3".
            debuginfo += "area " + i + ":";
            debuginfo += "size:" + area.getChilds().size() + ",";
            debuginfo += "centriod:" + Arrays.toString(af.centriod(area)) + ",";
            debuginfo += "complexity:" + Complexity.compute(area) + ",";
            debuginfo += "dist:" + dist[i] + ",";
            debuginfo += "width and height:" + ftWidth + "," + ftHeight;
            debuginfo += "\n";
        }

        // Write area info into text.
        try {
            // Opening a FileOutputStream replaces any earlier areainfo.txt for this image.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(txtOutpath))));
            writer.write(debuginfo);
            writer.flush();
            writer.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Draw shape into image.
        BufferedImage bimg = null;
        try {
            bimg = ImageIO.read(new FileInputStream(baseImg));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image is drawn on in memory only; the base file is left as it is and the result goes
        // to imgOutpath.
        Graphics2D g2d = (Graphics2D)bimg.getGraphics();
        int imageType = bimg.getType();
        if(BufferedImage.TYPE_BYTE_GRAY == imageType) {
            g2d.setColor(Color.WHITE);
        }

        int idx = 0;
        for (Area<Integer> area : areas) {
            // A new unseeded Random for each area, so outline colours change from run to run.
            Random rand = new Random();
            float r = rand.nextFloat();
            float g = rand.nextFloat();
            float b = rand.nextFloat();
            Color randomColor = new Color(r, g, b);
            g2d.setColor(randomColor);
            g2d.setStroke(new BasicStroke(2));

            // The keys of the area's sequence map are node lists; only the longest one is
            // outlined, and on a tie the first one met in set iteration order is kept.
            Set<List<Node<Integer>>> bd = area.getSequence().keySet();

            // Pick the longest boundary sequence.
            List<Node<Integer>> max = new ArrayList<>();
            int maxNum = 0;
            for (List<Node<Integer>> lst : bd) {
                if (lst.size() > maxNum) {
                    maxNum = lst.size();
                    max = lst;
                }
            }
            // Joins each node to the next one, and the last node is not joined back to the first;
            // a list with fewer than two nodes draws nothing.
            for (int i = 0; i < max.size() - 1; i++) {
                Node<Integer> n1 = max.get(i),
                              n2 = max.get(i + 1);
                // The horizontal coordinate comes from absolute_y plus shiftY, and the vertical
                // one from absolute_x plus shiftX.
                g2d.drawLine(n1.getAbsolute_y() + shiftY,
                             n1.getAbsolute_x() + shiftX,
                             n2.getAbsolute_y() + shiftY,
                             n2.getAbsolute_x() + shiftX);
            }

            // Print label
            double[] c = new AreaFilter(_RED).centriod(area);
            String s = idx + "";
            g2d.setColor(Color.WHITE);
            g2d.setFont(new Font("Serif", Font.BOLD , 10));
            // The label is the area's position in the list, placed at the centroid with c[0] taken
            // as horizontal and shifted by shiftX.
            g2d.drawString(s, (int)(c[0]) + shiftX, (int)(c[1]) + shiftY);
            idx ++;
        }

        // Output shape image.
        File file = new File(imgOutpath);
        // Makes missing parent folders so that createNewFile and the stream can open the path.
        if(!file.exists()) {
            File dir = file.getParentFile();
            dir.mkdirs();
        }
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(imgOutpath);
            ImageIO.write(bimg, "jpg", fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores paramStr as outDir/<name>/<subdir>/params_<subdir>.txt and replaces any earlier
     * contents, because the writer is opened with append set to false.
     */
    public static void writeParams(String imgFile, String subdir, String paramStr) {
        File tmpFile = new File(imgFile);
        String imgName = tmpFile.getName().substring(0, tmpFile.getName().indexOf("."));
        String imgBaseDir = outDir + "/" + imgName;
        String imgDir = imgBaseDir + "/" + subdir;
        FileUtils.mkdir(imgBaseDir);
        FileUtils.mkdir(imgDir);
        File paramFile = new File(imgDir + "/" + "params_" + subdir + ".txt");

        // Record params to the new file.
        try {
            FileWriter fw = new FileWriter(paramFile, false);
            fw.write(paramStr + "\n");
            fw.close();
        } catch (IOException e) {
            System.out.println("FileWriter IOException!");
            e.printStackTrace();
        }
    }

    /**
     * Renders one area as a height by width cutout named part_<label>.jpg in
     * outDir/<name>/<subdir>, after first rewriting that folder's params file.
     */
    public static void printFrontAreas(Area<Integer> area, String imgFile, int height, int width, String label, String subdir) {
        Integer backColor = 245; // default

        File tmpFile = new File(imgFile);
        String imgName = tmpFile.getName().substring(0, tmpFile.getName().indexOf("."));
        String imgBaseDir = outDir + "/" + imgName;
        String imgDir = imgBaseDir + "/" + subdir;
        FileUtils.mkdir(imgBaseDir);
        FileUtils.mkdir(imgDir);
        File paramFile = new File(imgDir + "/" + "params_" + subdir + ".txt");

        // Record params to the new file.
        try {
            FileWriter fw = new FileWriter(paramFile, false);
            fw.write(egDir + "\n");
            fw.close();
        } catch (IOException e) {
            System.out.println("FileWriter IOException!");
            e.printStackTrace();
        }

        // The area must be an AreaImpl or the cast throws; the second component of its eigenvector
        // is read as a grey level, and above 225 the area counts as light and gets a black
        // background.
        double grey = ((AreaImpl<Integer>)area).getEigenVector().gets()[1];
        if(grey > 225) { // WHITE
            backColor = 0;
        } else {
            backColor = 255;
        }

        // Rows are height and columns are width; every node's row and column must fall inside
        // these bounds.
        Integer[][] imgArray = new Integer[height][width];
        for(Integer[] iter:imgArray) {
            Arrays.fill(iter, new Integer(backColor));
        }
        fillImagePart(area, imgArray);

        ImageArrayUtils.writeImageFromArray(imgDir + "/" + "part_" + label + ".jpg", "jpg", imgArray);
    }

    public static void printNeighborAreas(Area<Integer> orgarea, String imgFile, int height, int width,
                                          int index) {
        // Each area in this list becomes one cutout in the "neighbors" subfolder.
        List<Area<Integer>> areas = orgarea.getNeighbors(1);
        int subidx = 1;
        for (Area<Integer> area : areas) {
            // Labels are index_1, index_2 and so on, e.g. index 3 gives part_3_1.jpg and
            // part_3_2.jpg; each call also rewrites params_neighbors.txt.
            printFrontAreas(area, imgFile, height, width, index + "_" + (subidx ++), "neighbors");
        }
    }

    public static void printBackAreas(ImageRecognizer imgR, String imgFile, Integer[][] imageIntensities) {
        // Create output folder if absent.
        File tmpFile = new File(imgFile);
        String imgName = tmpFile.getName().substring(0, tmpFile.getName().indexOf("."));
        // Back-area cutouts go to outDir/<name>_backs, apart from the folders used by
        // printFrontAreas.
        String imgDir = outDir + "/" + imgName + "_" + "backs";
        File fDir = new File(imgDir);
        if(!fDir.exists()) {
            fDir.mkdirs();
        }

        List<Area<Integer>> backAreas = imgR.getBackAreas();
        int height = imageIntensities.length;
        int width = imageIntensities[0].length;
        // The folder has already been created at this point, so a null or empty list leaves an
        // empty folder.
        if(backAreas == null || backAreas.size() <= 0) {
            return;
        }
        int j = 0;
        for(Area<Integer> backArea : backAreas) {
            // Each back area gets a fresh white canvas the size of the intensity array and is
            // written as back_0.jpg, back_1.jpg and so on.
            Integer[][] imgArray = new Integer[height][width];
            for(Integer[] iter:imgArray) {
                Arrays.fill(iter, new Integer(255));
            }
            fillImagePart(backArea, imgArray);

            ImageArrayUtils.writeImageFromArray(imgDir + "/" + "back_" + (j++) + ".jpg", "jpg", imgArray);
        }
    }

    public static void printMarkAreas(String imgFile, Integer[][] imageMarks) {
        // Create output folder if absent.
        File tmpFile = new File(imgFile);
        String imgName = tmpFile.getName().substring(0, tmpFile.getName().indexOf("."));
        // Writes the marks array as outDir/<name>/marks/<name>_mark.jpg, creating the folders as
        // needed.
        String imgDir = String.format(outMarksDir, imgName);
        FileUtils.mkdirs(imgDir);

        // Write marks.
        ImageArrayUtils.writeImageFromArray(imgDir + "/" + imgName + "_mark" + ".jpg", "jpg", imageMarks);
    }

    /**
     * Paints every node of the area in the given colour into a buffer with row-major layout, then
     * paints the inner edge nodes white; edges are painted last so they stay visible over the
     * fill.
     */
    private static void drawInnerEdgeAndArea(Area<Integer> area, int[] data, int width, int color) {
        //Draw areas.
        for (Node<Integer> n : area.getChilds()) {
            int x = n.getAbsolute_x();
            int y = n.getAbsolute_y();
            // Here absolute_x is the column and absolute_y the row, so the index is row*width+col.
            data[y * width + x] = color;
        }

        //Draw edges of areas.
        for (Node<Integer> n : area.getInnerEdge().getEdges()) {
            int x = n.getAbsolute_x();
            int y = n.getAbsolute_y();
            data[y * width + x] = ImageArrayUtils.convertRGBToARGB(255, 255, 255);
        }
    }

    public static void drawInnerEdgeAndArea(String inPath, String outPath,
                                            List<Area<Integer>> areasFT,
                                            List<Area<Integer>> areasBG,
                                            int channel) {
        ImageArrayUtils imageUtils = new ImageArrayUtils(inPath);
        // channel picks which intensity plane of the input is used as the grey base image.
        Integer[][] imageIntensities = imageUtils.getImageIntensities(channel);
        int width = imageIntensities[0].length;
        int height = imageIntensities.length;

        int[] data = new int[width * height];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Repeats the intensity in R, G and B, giving a grey pixel that the coloured areas
                // are drawn over.
                data[i * width + j] = ImageArrayUtils.convertRGBToARGB(imageIntensities[i][j],
                        imageIntensities[i][j], imageIntensities[i][j]);
            }
        }

        // Draw background first.
        if (areasBG != null) {
            // Background areas are painted blue first, so feature areas painted afterwards
            // overwrite any pixels they share.
            for (Area<Integer> area : areasBG) {
                drawInnerEdgeAndArea(area, data, width, ImageArrayUtils.convertRGBToARGB(0, 0, 255));
            }
        }

        // Draw features.
        if (areasFT != null) {
            // Feature areas are painted red.
            for (Area<Integer> area : areasFT) {
                drawInnerEdgeAndArea(area, data, width, ImageArrayUtils.convertRGBToARGB(255, 0, 0));
            }
        }

        // setRGB takes ARGB ints and converts them to the BGR layout of this image.
        BufferedImage bf = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        bf.setRGB(0, 0, width, height, data, 0, width);
        try {
            File file = new File(outPath);
            ImageIO.write(bf, "jpg", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each node's stored value into the canvas at the grid row and column held in its data,
     * and skips null nodes or nodes without data.
     */
    private static void fillImagePart(Area<Integer> area, Integer[][] img) {
        for(Node<Integer> n : area.getChilds()) {
            if (n == null || n.getData() == null) continue;

            img[n.getData().getRow()][n.getData().getCol()] = n.getData().getValue();
        }
    }

    /**
     * Writes the grey intensity image with field nodes marked red and then tuple positions marked
     * white; tuples are drawn last, so they win where the two overlap.
     */
    public static void writeImageFromArray(String imageFile, Integer[][] imageIntensities,
                                           Set<Node> fields, Set<Tuple> set) {
        int width = imageIntensities[0].length;
        int height = imageIntensities.length;

        int[] data = new int[width * height];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                data[i * width + j] = ImageArrayUtils.convertRGBToARGB(imageIntensities[i][j],
                        imageIntensities[i][j], imageIntensities[i][j]);
            }
        }

        for (Node n : fields) {
            int y = n.getAbsolute_y();
            int x = n.getAbsolute_x();
            // Nodes are placed at row absolute_y and column absolute_x.
            data[y * width + x] = ImageArrayUtils.convertRGBToARGB(255, 0, 0);
        }
        for (Tuple t : set) {
            int y = t.getY();
            int x = t.getX();
            data[y * width + x] = ImageArrayUtils.convertRGBToARGB(255, 255, 255);
        }

        BufferedImage bf = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        bf.setRGB(0, 0, width, height, data, 0, width);
        try {
            File file = new File(imageFile);
            ImageIO.write(bf, "jpg", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
