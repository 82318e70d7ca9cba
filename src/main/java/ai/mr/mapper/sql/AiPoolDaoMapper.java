/*
 * Thread that, once started, passes one article, its sentences and a source label to its own pool
 * DAO in a single addPoolPhrase call.
 */
package ai.mr.mapper.sql;

import ai.learning.dao.AiPoolDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class AiPoolDaoMapper extends java.lang.Thread{
    private String article;
    private String[] sentences;
    private String source;
    private AiPoolDao poolDao;

    public AiPoolDaoMapper(String article, Collection<String> sentences, String source){
        this.article = article;
        // The sentences are copied into an array at construction, which fixes their order and
        // contents before the thread runs.
        this.sentences = (new ArrayList<>(sentences)).toArray(new String[0]);
        this.source = source;
        this.poolDao = new AiPoolDao();
    }

    @Override
    public void run(){
        poolDao.addPoolPhrase(article, sentences, source);
    }

    public static void main(String[] argv){
        // The sample includes a full-width space and a plain space as sentences.
        String[] sentences = {"a", "b", "c", "\u3000", " "};
        String article = "abc";
        String source = "jdbc";
        (new AiPoolDaoMapper(article, Arrays.asList(sentences), source)).start();
    }
}
