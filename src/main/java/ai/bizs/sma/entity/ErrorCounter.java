/*
 * Pairs an error id with a count. compareTo compares the other id against this one, which reverses
 * String order, so a TreeSet lists ids in descending order and treats equal ids as duplicates.
 */
package ai.bizs.sma.entity;

public class ErrorCounter implements Comparable{
	 private String errorId;
	 private int errCnt;
	 
	 public ErrorCounter(String errorId, int errCnt) {
		 this.errorId = errorId;
		 this.errCnt = errCnt;
	 }

	 public String getErrorId() {
		 return errorId;
	 }

	 public void setErrorId(String errorId) {
		 this.errorId = errorId;
	 }

	 public int getErrCnt() {
		 return errCnt;
	 }

	 public void setErrCnt(int errCnt) {
		 this.errCnt = errCnt;
	 }

	@Override
	public int compareTo(Object other) {
		return ((ErrorCounter)other).getErrorId().compareTo(errorId);
	}

	@Override
	public String toString() {
		return "ErrorCounter<id:"+errorId+",cnt:"+errCnt+">";
	}
}
