/*
 * Pairs an Element with a reference count. compareTo orders counters by element node id in
 * descending order, so a TreeSet treats two counters with the same node id as equal and does not
 * add the later one.
 */
package ai.bizs.sma.entity;

import ai.vertex.node.impl.Element;

public class ElementCounter implements Comparable{
	 private int refCnt;
	 private Element element;
	 
	 @Override
	 public String toString() {
		 return "ElementCounter<id:"+element.getNode_id()+",name:"+element.getName()+",cnt:"+refCnt+">";
	 }
	 
	 public ElementCounter(int refCnt, Element element) {
		 this.refCnt = refCnt;
		 this.element = element;
	 }

	public int getRefCnt() {
		return refCnt;
	}

	public void setRefCnt(int refCnt) {
		this.refCnt = refCnt;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	@Override
	public int compareTo(Object other) {
		// Example: this id 3 and other id 7 give 7-3=4 > 0, so 7 sorts first.
		return ((ElementCounter)other).getElement().getNode_id()-element.getNode_id();
	}
}
