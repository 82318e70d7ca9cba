/*
 * Plain holder for a product component's id, name, product id and description, set and read
 * through getters and setters with no checks, so unset fields keep Java's zero or null.
 */
package ai.bizs.errorquery.entity;

public class ProdComponent {
	private long compoId;
	private String componame;
	private long prodId;
	private String compo_descreption;
	
	
	
	public long getCompoId() {
		return compoId;
	}
	public void setCompoId(long compoId) {
		this.compoId = compoId;
	}
	public String getComponame() {
		return componame;
	}
	public void setComponame(String componame) {
		this.componame = componame;
	}
	public long getProdId() {
		return prodId;
	}
	public void setProdId(long prodId) {
		this.prodId = prodId;
	}
	public String getCompo_descreption() {
		return compo_descreption;
	}
	public void setCompo_descreption(String compo_descreption) {
		this.compo_descreption = compo_descreption;
	}
	
	
}
