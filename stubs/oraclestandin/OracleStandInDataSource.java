/*
 * Stand-in for the Oracle database, which can't be had here: opens H2 in Oracle mode and turns
 * Oracle's bind markers (:name, :1) outside string literals into '?' before they reach the driver.
 * Bound timestamps keep whole seconds, as Oracle's DATE columns and sysdate do.
 */
package oraclestandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class OracleStandInDataSource extends DriverManagerDataSource {

	public OracleStandInDataSource(String url) {
		super(url + ";MODE=Oracle;NON_KEYWORDS=VALUE");
	}

	@Override
	protected Connection getConnectionFromDriverManager(String url, Properties props) throws SQLException {
		return (Connection) wrap(super.getConnectionFromDriverManager(url, props), Connection.class);
	}

	static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().startsWith("prepare") && args[0] instanceof String) {
					args[0] = toQuestionMarks((String) args[0]);
				}
				// Every bound timestamp is truncated, including one meant for a TIMESTAMP column,
				// which Oracle would store with its fractional seconds.
				if (method.getName().equals("setTimestamp") && args[1] != null) {
					args[1] = new Timestamp(((Timestamp) args[1]).getTime() / 1000 * 1000);
				}
				try {
					Object result = method.invoke(target, args);
					return result instanceof PreparedStatement ? wrap(result, PreparedStatement.class) : result;
				}
				catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	static String toQuestionMarks(String sql) {
		StringBuilder result = new StringBuilder();
		boolean inLiteral = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				inLiteral = !inLiteral;
			}
			// Only single quotes are tracked, so a colon inside a double-quoted identifier or a
			// comment is still turned into '?', where Oracle would not treat it as a bind.
			if (!inLiteral && c == ':' && i + 1 < sql.length() && Character.isLetterOrDigit(sql.charAt(i + 1))) {
				result.append('?');
				while (i + 1 < sql.length() && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
					i++;
				}
			}
			else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
