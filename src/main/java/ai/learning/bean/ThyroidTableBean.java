/*
 * A serializable table bean over String data; its table name, id list, lookup by id, string
 * parsing and list parsing methods each return null, so callers get no data from it.
 */
package ai.learning.bean;

import ai.learning.LearningBean;

import java.io.Serializable;
import java.util.List;

public class ThyroidTableBean extends TableBean<String> implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getTableName() {
        return null;
    }

    public List<Long> getIds() {
        return null;
    }

    @Override
    public ThyroidTableBean get(long did)
    {
        return null;
    }

    @Override
    public ThyroidTableBean stringTo(String str)
    {
        return null;
    }

    public List<LearningBean<String>> stringToList(String objStr) {
        return null;
    }


}
