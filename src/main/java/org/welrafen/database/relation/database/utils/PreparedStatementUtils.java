/*
 * Binds positional values to a prepared statement, taken from varargs or a list, then runs it as a
 * query and returns the result set.
 */
package org.welrafen.database.relation.database.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class PreparedStatementUtils {
	public static ResultSet executeQuery(PreparedStatement ps, Object... paras) throws SQLException{
		int length = paras.length;
		for(int i=0; i<length; i++){
			// JDBC placeholders count from 1, so paras {a, b} sets placeholder 1 to a and 2 to b.
			ps.setObject(i+1, paras[i]);
		}
		return ps.executeQuery();
	}
	
	public static ResultSet executeQuery(PreparedStatement ps, List paras) throws SQLException{
		int length = paras.size();
		for(int i=0; i<length; i++){
			ps.setObject(i+1, paras.get(i));
		}
		return ps.executeQuery();
	}
	
}
