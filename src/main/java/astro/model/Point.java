/*
 * Contract shared by Planet and House, letting aspects and chart selection treat both alike.
 */
package astro.model;

public interface Point {

	public String getSymbol();
	
	public int getWeight();
	
	public void setSign(Sign aSign);
	
	public void setPosition(double aPosition);
	
	public String getLabel();
	
	public Sign getSign();
	
	public double getPosition();
}
