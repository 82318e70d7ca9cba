/*
 * Parses a fixed bracket string into a StructEncodingTree and prints its encoding. It then walks
 * the strings returned by StructBracketDao.getBrackets(11), parses each one, and prints the first
 * whose tree equals the fixed one before returning. If none matches, it prints a failure message.
 */
package ai.test.brackets;

import ai.dao.joins.BracketDao;
import ai.dao.joins.StructBracketDao;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;

import java.sql.SQLException;

public class TestStructEncoding {

    public static void main(String[] args) throws SQLException {

        String encode = "(,)((,)((,)((,)))((,)))((,)((,)((,))((,))))((,)((,)))";
        
        StructEncodingTree tree = EncodingTreeUtil.parseStructTree(encode);
        
        System.out.println(tree.getEncoding());
        
        BracketDao dao = new StructBracketDao();
        
        for (String s : dao.getBrackets(11)) {
            StructEncodingTree t = EncodingTreeUtil.parseStructTree(s);
            if (t.equals(tree)) {
                System.out.println(s);
                return;
            }
        }
        
        System.out.println("Failed to find encoding");
    }

    
    
}
