/*
 * Builds chart data for a production test: a comma-separated list of colours for the plotted
 * parameters and a JSON array of shaded bands for the test result periods. getColors reads the
 * plotted parameters of a test and asks getColor for each one. getColor turns a parameter name
 * into an oil, gas or water key, reads a dated colour setting, falls back to a default, and
 * converts a java.awt.Color constant name to hex. getPlotBandJSON works on its own. Every query
 * opens and releases its own connection. SQL and naming errors are printed, and whatever was
 * gathered so far is returned.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ProdTestGraphHelper {
	private Logger log = Logger.getLogger(ProdTestGraphHelper.class);

	private static final String PLOT_BAND_COLOR = "#E0E0E0";

	/**
	 * Get colors to use in the graph, one per plotted parameter in
	 * PTST_GRAPH_DEFINE, as a comma separated list.
	 * 
	 * @param testNo
	 * @param toDate
	 */
	public String getColors(String testNo, String toDate) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;

		String colors = "";

		// A null or empty test number returns null, and a non-numeric one makes parseInt throw
		// NumberFormatException.
		if (testNo == null || testNo.equals("")) {
			return null;
		}

		int tn = Integer.parseInt(testNo);
		Date td = null;

		try {
			// If the date does not parse, the error is logged and td stays null.
			if (toDate != null && !toDate.equals("")) {
				td = DateHelper.toDate(toDate);
			} else {
				td = new Date(DateHelper.toDate(DateHelper.getNow()).getTime());
			}
		} catch (ParseException e) {
			log.error(e);
		}

		try {
			conn = ConnectionFactory.getConnection();
			String sql = "SELECT parameter FROM ptst_graph_define WHERE test_no = ? and inc_plot = 'Y'";
			pst = conn.prepareStatement(sql);

			pst.setInt(1, tn);

			rs = pst.executeQuery();
			while (rs.next()) {
				String color = getColor(rs.getString(1), td);
				// Every row adds an entry and a comma, even when no colour is found, so entries
				// keep the row positions; oil, unknown, gas gives "#a,,#b".
				colors += (color != null ? color : "") + ",";
			}
			// Removes the trailing comma, and with no rows the result stays "".
			if (colors.length() > 0)
				colors = colors.substring(0, colors.length() - 1);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
		}

		log.debug("Colors: " + colors);

		return colors;
	}

	private String getColor(String para, Date toDate) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;
		Color color = null;
		String returnColor = null;
		String colorName = null;

		String preferenceKey = "/phase_colour_";

		// The first match wins, checked in the order oil, gas, water, so "GAS_OIL_RATIO" maps to
		// oil; a name with none of them returns null.
		if (para.toUpperCase().contains("OIL")) {
			preferenceKey += "oil";
		} else if (para.toUpperCase().contains("GAS")) {
			preferenceKey += "gas";
		} else if (para.toUpperCase().contains("WATER")) {
			preferenceKey += "wat";
		} else {
			log.debug("Is nope the phase above!");
			return null;
		}

		try {
			conn = ConnectionFactory.getConnection();
			// Both LIKE patterns wrap the key in %, and only rows at the latest daytime on or
			// before toDate are returned.
			String sql = "select value_string from CTRL_PROPERTY where key like ? and DAYTIME = (SELECT max(daytime) FROM CTRL_PROPERTY WHERE key like ? AND daytime<= ? )";

			pst = conn.prepareStatement(sql);

			pst.setString(1, "%" + preferenceKey + "%");
			pst.setString(2, "%" + preferenceKey + "%");
			pst.setDate(3, toDate);

			log.debug("About to execute the following query: " + sql + " replacing ? with [" + preferenceKey + "]");

			rs = pst.executeQuery();
			// If several rows match, the last one read is kept.
			while (rs.next()) {
				colorName = rs.getString(1);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
		}

		// With no dated value, the default from the property metadata is used instead.
		if (colorName == null || colorName.equals("")) {
			try {
				conn = ConnectionFactory.getConnection();
				String sql = "select default_value_string from ctrl_property_meta where key like ? ";
				pst = conn.prepareStatement(sql);

				pst.setString(1, "%" + preferenceKey + "%");

				log.debug("About to execute the following query: " + sql + " replacing ? with [" + preferenceKey + "]");

				rs = pst.executeQuery();
				while (rs.next()) {
					colorName = rs.getString(1);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			} catch (NamingException e) {
				e.printStackTrace();
			} finally {
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
		}

		if (colorName != null && !colorName.equals("")) {
			try {
				// The lowercased name must match a public static field of Color, such as "red";
				// any other name throws, is caught, and leaves returnColor null.
				Field field = Class.forName("java.awt.Color").getField(colorName.toLowerCase());
				color = (Color) field.get(null);
				// getRGB includes the alpha byte, so opaque red gives "ffff0000", and dropping the
				// first two characters yields "#ff0000".
				returnColor = Integer.toHexString(color.getRGB());
				returnColor = "#" + returnColor.substring(2, returnColor.length());
				log.debug("returnColor hex : " + returnColor);
			} catch (Exception e) {
				color = null;
			}
			log.debug("color name : " + colorName);
			log.debug("color rgb : " + color);
		}

		// Returns the hex form if the name resolved, otherwise the raw stored name, which may be
		// null.
		return (returnColor != null ? returnColor : colorName);
	}

	/**
	 * Get plot bands for the test result periods as JSON
	 * 
	 * @param testNo
	 */
	public String getPlotBandJSON(String testNo) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;

		if (testNo == null || testNo.equals("")) {
			return null;
		}

		int tn = Integer.parseInt(testNo);

		JsonArray plotBands = new JsonArray();

		log.debug("Initializing getPlotBandJSON");

		try {
			conn = ConnectionFactory.getConnection();
			// Ordered by start time, so the bands come out in time order.
			String sql = "SELECT " + "start_time, " + "end_time " + "FROM tv_test_result "
					+ "WHERE test_no = ? order by start_time asc";
			pst = conn.prepareStatement(sql);

			pst.setInt(1, tn);

			rs = pst.executeQuery();
			while (rs.next()) {
				JsonObject jsonObject = new JsonObject();
				Timestamp sd = rs.getTimestamp(1);
				Timestamp ed = rs.getTimestamp(2);

				// Band bounds are epoch milliseconds, and every band uses the same fixed grey.
				jsonObject.addProperty("from", sd.getTime());
				jsonObject.addProperty("to", ed.getTime());
				jsonObject.addProperty("color", PLOT_BAND_COLOR);

				plotBands.add(jsonObject);
				log.debug("Start date: " + sd.getTime() + " End date: " + ed.getTime());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
		}

		log.debug("getPlotBandJSON: " + plotBands.toString());

		// With no rows or an error before any row, this is "[]".
		return plotBands.toString();
	}
}
