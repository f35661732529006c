/*
 * One datastore from the descriptor: its path, parent datastore, the fields attached through
 * XmlField.setDatastore, and one String slot per field.
 */
package com.zenriza.engine.actionCodes.xml.unload;

import java.util.ArrayList;
import java.util.List;

public class XmlContainer {
	public String id;
	public String name;
	public String path;
	public XmlWriter writer;
	protected List<XmlField> fields = new ArrayList<XmlField>();
	public String[] currentFields;
	public XmlContainer parent;
	public int position = 1;
	
	public String print() {
		String retour = "Table name : " + name;  //$NON-NLS-1$
		retour += "\n";  //$NON-NLS-1$
		for (XmlField myxField : fields) {
			retour += '\t' + myxField.print();
		}
		return retour;
	}
	
	/**
	 * Slot i belongs to the field whose position is i; a new array is made each time rather than
	 * the old one being cleared.
	 */
	public void prepareNewLine(){
		this.currentFields = null;
		this.currentFields = new String[fields.size()];
	}
}
