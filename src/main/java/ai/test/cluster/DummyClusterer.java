/*
 * Supplies a clusterer that builds nothing and reports zero clusters, plus static helpers that
 * assemble a small in-memory dataset of petal measurements with class labels. In dummyData,
 * dummyHeader turns "name type" declarations into attributes through parseAttribute and stores a
 * new Instances in the static m_Data. initBuffers then sizes two buffers to its attribute count,
 * getInstance converts each comma-separated row into an Instance linked to m_Data, and compactify
 * is called on the result. Because the helpers share static fields, each dummyData call replaces
 * the previous dataset; runClusterer feeds that dataset to any Clusterer and prints it.
 */
package ai.test.cluster;

import ai.clusterers.AbstractClusterer;
import ai.clusterers.Clusterer;
import ai.core.AbstractInstances;
import ai.core.Attribute;
import ai.core.FastVector;
import ai.core.Instance;
import ai.core.Instances;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

public class DummyClusterer extends AbstractClusterer implements Serializable {

    private static final long serialVersionUID = -3099962589663877632L;

    /**
     * Always reports zero, whatever data has been passed to buildClusterer.
     */
    public int numberOfClusters() throws Exception {
        return 0;
    }

    /**
     * Builds no model from the data; calling it leaves this object unchanged.
     */
    public void buildClusterer(Instances data) throws Exception {

    }

    /** Buffer for attribute values. */
    protected static double[] m_ValueBuffer;
    /** Buffer for attribute indices. */
    protected static int[] m_IndicesBuffer;
    /** The dataset */
    protected static Instances m_Data;
    /** The current line number */
    protected static int m_Lines = 0;

    /**
     * Builds the given clusterer on a freshly created dummy dataset and prints it. Exceptions are
     * reported, not propagated: a message containing "General options" goes alone to standard
     * error, and anything else gets a full stack trace.
     */
    protected static void runClusterer(Clusterer clusterer, String[] options) {
        try {

            // Rebuilds the static m_Data, so a dataset returned by an earlier dummyData call is no
            // longer the one the helpers write to.
            Instances data = dummyData();
            // build the clusterer
            clusterer.buildClusterer(data);
            System.out.println(clusterer);
        } catch (Exception e) {
            if (((e.getMessage() != null) && ((e.getMessage() == null) || (e
                    .getMessage().indexOf("General options") != -1)))) {
                System.err.println(e.getMessage());
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a dummy data set to cluster with it.
     *
     * @return  A Dummy data set
     * @throws IOException in case of an error
     */
    public static Instances dummyData() throws IOException {
        // Each entry is "name type"; parseAttribute splits on the space, so names cannot contain
        // spaces. These entries give two numeric attributes followed by one string attribute.
        String dummyHeads[] = { "petallength numeric",
                "petalwidth numeric", "class string" };

        // Must run before initBuffers, which reads the attribute count of the m_Data created here;
        // 256 is passed on as the initial capacity.
        dummyHeader(256, dummyHeads);

        initBuffers();
        
        // Each row must list its values in the attribute order above: two numbers, then the class
        // label, which the string attribute stores by adding it as a string value.
        String[] dummyDatas = { "1.4,0.2,Iris-setosa",
                "1.4,0.2,Iris-setosa", "1.3,0.2,Iris-setosa",
                "1.5,0.2,Iris-setosa", "1.4,0.2,Iris-setosa",
                "1.7,0.4,Iris-setosa", "1.4,0.3,Iris-setosa",
                "1.5,0.2,Iris-setosa", "1.4,0.2,Iris-setosa",
                "1.5,0.1,Iris-setosa", "1.5,0.2,Iris-setosa",
                "1.6,0.2,Iris-setosa", "1.4,0.1,Iris-setosa",
                "1.1,0.1,Iris-setosa", "1.2,0.2,Iris-setosa",
                "1.5,0.4,Iris-setosa", "1.3,0.4,Iris-setosa",
                "1.4,0.3,Iris-setosa", "1.7,0.3,Iris-setosa",
                "1.5,0.3,Iris-setosa", "1.7,0.2,Iris-setosa",
                "1.5,0.4,Iris-setosa", "1,0.2,Iris-setosa",
                "1.7,0.5,Iris-setosa", "1.9,0.2,Iris-setosa",
                "1.6,0.2,Iris-setosa", "1.6,0.4,Iris-setosa",
                "1.5,0.2,Iris-setosa", "1.4,0.2,Iris-setosa",
                "1.6,0.2,Iris-setosa", "1.6,0.2,Iris-setosa",
                "1.5,0.4,Iris-setosa", "1.5,0.1,Iris-setosa",
                "1.4,0.2,Iris-setosa", "1.5,0.1,Iris-setosa",
                "1.2,0.2,Iris-setosa", "1.3,0.2,Iris-setosa",
                "1.5,0.1,Iris-setosa", "1.3,0.2,Iris-setosa",
                "1.5,0.2,Iris-setosa", "1.3,0.3,Iris-setosa",
                "1.3,0.3,Iris-setosa", "1.3,0.2,Iris-setosa",
                "1.6,0.6,Iris-setosa", "1.9,0.4,Iris-setosa",
                "1.4,0.3,Iris-setosa", "1.6,0.2,Iris-setosa",
                "1.4,0.2,Iris-setosa", "1.5,0.2,Iris-setosa",
                "1.4,0.2,Iris-setosa", "4.7,1.4,Iris-versicolor",
                "4.5,1.5,Iris-versicolor", "4.9,1.5,Iris-versicolor",
                "4,1.3,Iris-versicolor", "4.6,1.5,Iris-versicolor",
                "4.5,1.3,Iris-versicolor", "4.7,1.6,Iris-versicolor",
                "3.3,1,Iris-versicolor", "4.6,1.3,Iris-versicolor",
                "3.9,1.4,Iris-versicolor", "3.5,1,Iris-versicolor",
                "4.2,1.5,Iris-versicolor", "4,1,Iris-versicolor",
                "4.7,1.4,Iris-versicolor", "3.6,1.3,Iris-versicolor",
                "4.4,1.4,Iris-versicolor", "4.5,1.5,Iris-versicolor",
                "4.1,1,Iris-versicolor", "4.5,1.5,Iris-versicolor",
                "3.9,1.1,Iris-versicolor", "4.8,1.8,Iris-versicolor",
                "4,1.3,Iris-versicolor", "4.9,1.5,Iris-versicolor",
                "4.7,1.2,Iris-versicolor", "4.3,1.3,Iris-versicolor",
                "4.4,1.4,Iris-versicolor", "4.8,1.4,Iris-versicolor",
                "5,1.7,Iris-versicolor", "4.5,1.5,Iris-versicolor",
                "3.5,1,Iris-versicolor", "3.8,1.1,Iris-versicolor",
                "3.7,1,Iris-versicolor", "3.9,1.2,Iris-versicolor",
                "5.1,1.6,Iris-versicolor", "4.5,1.5,Iris-versicolor",
                "4.5,1.6,Iris-versicolor", "4.7,1.5,Iris-versicolor",
                "4.4,1.3,Iris-versicolor", "4.1,1.3,Iris-versicolor",
                "4,1.3,Iris-versicolor", "4.4,1.2,Iris-versicolor",
                "4.6,1.4,Iris-versicolor", "4,1.2,Iris-versicolor",
                "3.3,1,Iris-versicolor", "4.2,1.3,Iris-versicolor",
                "4.2,1.2,Iris-versicolor", "4.2,1.3,Iris-versicolor",
                "4.3,1.3,Iris-versicolor", "3,1.1,Iris-versicolor",
                "4.1,1.3,Iris-versicolor", "6,2.5,Iris-virginica",
                "5.1,1.9,Iris-virginica", "5.9,2.1,Iris-virginica",
                "5.6,1.8,Iris-virginica", "5.8,2.2,Iris-virginica",
                "6.6,2.1,Iris-virginica", "4.5,1.7,Iris-virginica",
                "6.3,1.8,Iris-virginica", "5.8,1.8,Iris-virginica",
                "6.1,2.5,Iris-virginica", "5.1,2,Iris-virginica",
                "5.3,1.9,Iris-virginica", "5.5,2.1,Iris-virginica",
                "5,2,Iris-virginica", "5.1,2.4,Iris-virginica",
                "5.3,2.3,Iris-virginica", "5.5,1.8,Iris-virginica",
                "6.7,2.2,Iris-virginica", "6.9,2.3,Iris-virginica",
                "5,1.5,Iris-virginica", "5.7,2.3,Iris-virginica",
                "4.9,2,Iris-virginica", "6.7,2,Iris-virginica",
                "4.9,1.8,Iris-virginica", "5.7,2.1,Iris-virginica",
                "6,1.8,Iris-virginica", "4.8,1.8,Iris-virginica",
                "4.9,1.8,Iris-virginica", "5.6,2.1,Iris-virginica",
                "5.8,1.6,Iris-virginica", "6.1,1.9,Iris-virginica",
                "6.4,2,Iris-virginica", "5.6,2.2,Iris-virginica",
                "5.1,1.5,Iris-virginica", "5.6,1.4,Iris-virginica",
                "6.1,2.3,Iris-virginica", "5.6,2.4,Iris-virginica",
                "5.5,1.8,Iris-virginica", "4.8,1.8,Iris-virginica",
                "5.4,2.1,Iris-virginica", "5.6,2.4,Iris-virginica",
                "5.1,2.3,Iris-virginica", "5.1,1.9,Iris-virginica",
                "5.9,2.3,Iris-virginica", "5.7,2.5,Iris-virginica",
                "5.2,2.3,Iris-virginica", "5,1.9,Iris-virginica",
                "5.2,2,Iris-virginica", "5.4,2.3,Iris-virginica",
                "5.1,1.8,Iris-virginica"};

        Instance inst;

        for(String data : dummyDatas)
            if ((inst = getInstance(m_Data, data)) != null)
                m_Data.add(inst);
        
        compactify();

        return m_Data;
    }

    /**
     *  Creates the m_ValueBuffer and m_IndicesBuffer.
     */
    protected static void initBuffers() {
        // Both buffers get one slot per attribute; with the dummy header that is 3.
        m_ValueBuffer = new double[m_Data.numAttributes()];
        m_IndicesBuffer = new int[m_Data.numAttributes()];
    }
    
    /**
     * shall only be called at the very end, ie., when the complete dataset
     * is read.
     */
    protected static void compactify() {
      if (m_Data != null)
        m_Data.compactify();
    }

    /**
     * reads an Instance from the given comma-separated string, using the
     * attributes of the given dataset.
     *
     * @param m_Data    the dataset whose attributes describe the values
     * @param data      the string to read the instance from
     * @return          the generated Instance
     * @throws IOException  in case of a problem
     */
    protected static Instance getInstance(AbstractInstances m_Data, String data) throws java.io.IOException {
            // Holds one value per dataset attribute, in attribute order; the loop fills every slot
            // or the method throws.
            double[] instance = new double[m_Data.numAttributes()];
            // Values are taken by position: fields beyond the attribute count are ignored, and a
            // row with too few fields makes splitStr[i] throw ArrayIndexOutOfBoundsException.
            String[] splitStr = data.split(",");
            String curStr;
            for(int i = 0; i < m_Data.numAttributes(); i++) {
                curStr = splitStr[i];
                // A lone question mark marks a missing value for any attribute type and skips the
                // type switch.
                if("?".equals(curStr)) {
                    instance[i] = Instance.missingValue();
                    continue;
                }
                // Each value becomes a double according to its attribute type. Nominal labels
                // become their index among the declared values, string values become the index
                // returned by addStringValue, and numbers are parsed directly. For
                // "1.4,0.2,Iris-setosa" the slots become 1.4, 0.2 and the index given to
                // "Iris-setosa".
                switch (m_Data.attribute(i).type()) {
                case Attribute.NOMINAL:
                    instance[i] = m_Data.attribute(i).indexOfValue(curStr);
                    break;
                case Attribute.STRING:
                    instance[i] = m_Data.attribute(i).addStringValue(curStr);
                    break;
                case Attribute.NUMERIC:
                    // Double.valueOf throws NumberFormatException, not IOException, on text that
                    // is not a number.
                    instance[i] = Double.valueOf(curStr);
                break;
                case Attribute.DATE:
                    try {
                        // A ParseException from the date parser is wrapped in IOException, the
                        // exception this method declares.
                        instance[i] = m_Data.attribute(i).parseDate(curStr);
                    } 
                    catch (ParseException pe) {
                        throw new IOException("parseDate In getInstanceFull()");
                    }
                    break;
                // Any other attribute type ends the read with an IOException.
                default:
                    throw new IOException("In getInstanceFull()");
                    
                }
            }
            
            double weight = 1;
            Instance inst = new Instance(weight, instance);
            // Links the instance to m_Data without adding it; dummyData does the adding.
            inst.setDataset(m_Data);
            return inst;
    }
    
    /**
     * creates the header of the dummy dataset from the given attribute
     * declarations and stores it in m_Data.
     * 
     * @param capacity  the initial capacity of the dataset
     * @param heads     the attribute declarations ("name type")
     * @throws IOException  if some error occurs
     */
    protected static void dummyHeader(int capacity, String[] heads) 
            throws IOException {
        // Attributes are appended in the order of heads, and each gets its position as its index.
        FastVector attributes = new FastVector();
        for (String head : heads) {
            attributes =  parseAttribute(attributes, head);
        }

        // Replaces any dataset built before; the name is fixed, and capacity is passed through
        // unchanged.
        m_Data = new Instances("Dummy", attributes, capacity);
    }

    /**
     * parses a given String to create an attribute.
     * 
     * @param attributes    the attributes to add the new attribute to
     * @param head          the attribute declaration ("name type")
     * @return              the given attributes
     * @throws IOException      if an error occurs
     */
    protected static FastVector parseAttribute(FastVector attributes, String head) 
            throws IOException{
        // Splits on a single space, so "petalwidth numeric" gives name "petalwidth" and type
        // "numeric". A declaration without a space throws ArrayIndexOutOfBoundsException, and any
        // words after the second are ignored.
        String[] splitStr = head.split(" ");
        String attributeName = splitStr[0];
        String attributeType = splitStr[1];
        
        // Type words are compared ignoring case, so "REAL", "integer" and "Numeric" all yield a
        // numeric attribute.
        if (attributeType.equalsIgnoreCase("real") || 
                attributeType.equalsIgnoreCase("integer") || 
                attributeType.equalsIgnoreCase("numeric")) {

            // The current vector size becomes the new attribute's index; for the dummy header,
            // petallength gets 0 and petalwidth gets 1.
            attributes.addElement(new Attribute(attributeName, attributes.size()));
            
        } 
        else if (attributeType.equalsIgnoreCase("string")) {
            // Passing a null value list with the index builds a string attribute, so "class
            // string" becomes attribute 2, whose values are added as rows are read.
            attributes.addElement(new Attribute(attributeName, (FastVector) null, attributes.size()));
        } 
        else if (attributeType.equalsIgnoreCase("date")) {
            // Every date attribute uses the fixed pattern given here, whatever the declaration
            // says.
            attributes.addElement(new Attribute(attributeName, "YYYY-MM-DD", attributes.size()));
        } 
        else 
            throw new IOException("In parseAttribute()");

        return attributes;
    }
}
