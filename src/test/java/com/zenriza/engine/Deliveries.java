package com.zenriza.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.impl.Session;

/** Runs a delivery text through the engine as StartDelivery does, and keeps its log and variables. */
public class Deliveries {
	public final boolean ok;
	public final String log;
	private final Session session;

	private Deliveries(Session session, boolean ok, String log) {
		this.session = session;
		this.ok = ok;
		this.log = log;
	}

	/** vars: name, value, name, value... as with -var. */
	public static Deliveries run(String xml, String... vars) throws Exception {
		Map<String, String> variables = new LinkedHashMap<String, String>();
		for (int i = 0; i < vars.length; i += 2) {
			variables.put(vars[i], vars[i + 1]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Session session = new Session(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, null,
				variables, new PrintStream(out, true, "UTF-8"));
		boolean ok = session.run();
		String log = out.toString("UTF-8");
		System.out.print(log);
		return new Deliveries(session, ok, log);
	}

	/** Runs actions in a delivery that declares the connection H2 to the database url (user sa). */
	public static Deliveries runOnH2(String url, String actions, String... vars) throws Exception {
		return run("<delivery name='d'><connection name='H2' driver='org.h2.Driver' url='" + url + "' user='sa' password=''/>"
				+ actions + "</delivery>", vars);
	}

	/** An action; params: name, value... (values and code may hold XML); no code when code is null. */
	public static String action(String name, String cls, String code, String... params) {
		StringBuilder sb = new StringBuilder("<action name='" + name + "' class='" + cls + "'>");
		for (int i = 0; i < params.length; i += 2) {
			sb.append("<parameter name='" + params[i] + "'><![CDATA[" + params[i + 1] + "]]></parameter>");
		}
		if (code != null) {
			sb.append("<code><![CDATA[" + code + "]]></code>");
		}
		return sb.append("</action>").toString();
	}

	/** The value of a variable, or null. */
	public String var(String name) {
		IVariable v = session.getContext().getVariable(name);
		return v == null ? null : v.getValue();
	}

	/** The rows of a query on a database (user sa), each as its column values joined by "|". */
	public static List<String> rows(String url, String sql) throws Exception {
		List<String> l = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				l.add(sb.toString());
			}
		}
		return l;
	}
}
