package com.zenriza.engine.core.common.objects2;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zenriza.engine.core.common.VariablePublicationMode;

/**
 * A variable of a session: named {@code <action>/<NAME>} for an action's variable, or a plain name for
 * a session variable.
 */
public class Variable implements IVariable {

	private String name;
	private String value;
	private String type;
	private VariablePublicationMode mode;

	public Variable(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type == null ? "String" : type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMode(VariablePublicationMode mode) {
		this.mode = mode;
	}

	/** The action part of the name, or null for a session variable. */
	public String getActionName() {
		int i = name.lastIndexOf('/');
		return i <= 0 ? null : name.substring(0, i);
	}

	/** True for the variables that the engine and the action codes publish (CORE_...). */
	public boolean isCore() {
		return name.substring(name.lastIndexOf('/') + 1).startsWith("CORE_");
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", name);
		map.put("value", value);
		map.put("type", type);
		return map;
	}

	public String toString() {
		return name + "=" + value;
	}
}
