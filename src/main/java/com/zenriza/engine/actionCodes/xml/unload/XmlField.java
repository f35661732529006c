package com.zenriza.engine.actionCodes.xml.unload;

import com.zenriza.engine.core.UtilsService;
import com.zenriza.engine.core.actionCodes.convert.AbstractParser;

public class XmlField {
	/**
	 * The container of the field.
	 */
	protected XmlContainer parent;
	
	/**
	 * The id of the field.
	 */
	protected String id;
	
	/**
	 * The name of the field.
	 */
	protected String name;
	
	/**
	 * The current name of the XML balise.
	 */
	protected String currentName;
	
	/**
	 * The converter.
	 */
	protected AbstractParser parser;
	
	/**
	 * The XML PATH to the field. Example : /my/xml/path
	 */
	protected String path;
	
	/**
	 * The current position.
	 */
	protected int position;
	
	public String print() {
		return "Field : " + this.getName() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Record the parent tag and its position.
	 * @param xmlContainer the parent datastore.
	 */
	public void setDatastore(XmlContainer xmlContainer) {
		this.parent = xmlContainer;
		xmlContainer.fields.add(this);
		// Index of this field in the container's list, which is also its slot in currentFields.
		this.position = xmlContainer.fields.size() - 1;
	}

	/**
	 * Value utility.
	 */
	public class Value {
		/**
		 * Keeps null and empty apart: setToEmpty gives "", while setToNull gives null but keeps
		 * the buffer.
		 */
		boolean isNull = true;
		StringBuilder valueBuilder = new StringBuilder();

		public Value() {
		}

		public void setValue(String value){
			valueBuilder.setLength(0);
			valueBuilder.append(value);
			isNull = false;
		}
		
		public void setToNull() {
			isNull = true;
		}

		public void setToEmpty() {
			isNull = false;
			valueBuilder.setLength(0);
		}

		public boolean isNull() {
			return isNull;
		}

		/**
		 * The third argument is a length, as in StringBuilder.append. The first append after null
		 * drops stale text, and later appends join SAX chunks.
		 */
		public void append(char[] ch, int start, int end) {
			if (isNull) {
				isNull = false;
				valueBuilder.setLength(0);
			}
			valueBuilder.append(ch, start, end);
		}

		@Override
		public String toString() {
			// XML unescaping is applied on read. toString2 returns the raw buffer even when the
			// value is null.
			if (isNull)
				return null;
			try {
				return UtilsService.getXmlUtils().unescapeXML(valueBuilder.toString());
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalArgumentException("Unexpected", e); //$NON-NLS-1$
			}
		}
		
		public String toString2(){
			return valueBuilder.toString();
		}
	}
	
	/**
	 * The current value.
	 */
	protected Value currentvalue = new Value();

	public Value getCurrentvalue() {
		return currentvalue;
	}

	public AbstractParser getParser() {
		return parser;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

}
