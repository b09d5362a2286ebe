/*
 * Looks up configuration values and turns them into screen settings. getCtrlProperty resolves a
 * key to its current CTRL_PROPERTY value or, failing that, to the CTRL_PROPERTY_META default.
 * getTargetMandatory, getStaticTargetMandatory and getReasonCode each call it and map the Y/N flag
 * it returns to a fixed string. getCustomiseProperty reads a separate customisation store instead
 * and never throws.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CtrlPropertyMetaHelper {

	private static Logger log = Logger.getLogger(CtrlPropertyMetaHelper.class);

	/**
	 * Returns "" for a null or empty key without doing a lookup. Any exception from the
	 * customisation store is logged at debug level and also leaves the result as "".
	 */
	public static String getCustomiseProperty(String key) {
		String attrText = "";
		if (key != null && !key.equals(""))

			try {
				CustomiseView view = CustomiseMgr.getCustomiseView();
				attrText = view.getProperty(key).getUserValueString();
			} catch (Exception e) {
				log.debug("Exception", e);
			}
		return attrText;
	}

	/**
	 * Both statements bind key as a parameter, and the first binds it twice: once for the outer
	 * match and once inside the subquery that picks the latest daytime not after the database's
	 * current date.
	 */
	public static String getCtrlProperty(String key) throws SQLException, NamingException {

		String attrText = "";
		String sql = "select value_string from CTRL_PROPERTY where key = ? AND DAYTIME = (SELECT max(daytime) FROM CTRL_PROPERTY WHERE key = ? AND daytime<=ecdp_date_time.getCurrentSysdate)";
		String sql1 = "SELECT default_value_string FROM CTRL_PROPERTY_META WHERE key = ?";
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			localDebug("Executing SQL: " + sql);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, key);
			pstmt.setString(2, key);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				attrText = rs.getString(1);
			}
		} catch (SQLException e) {
			// Failures are logged with the statement text and rethrown unchanged. Naming failures
			// from obtaining the connection pass through without logging.
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			// Cleanup runs even when the query throws, so the connection is released before the
			// exception reaches the caller and the fallback is skipped.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		// Either no current row or a null or empty value sends the lookup to the meta table
		// default.
		if (attrText == null || attrText.equals("")) {
			try {
				localDebug("Executing SQL1: " + sql1);
				conn = ConnectionFactory.getConnection();
				pstmt = conn.prepareStatement(sql1);
				pstmt.setString(1, key);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					attrText = rs.getString(1);
				}
			} catch (SQLException e) {
				log.error("sql failed: " + sql1, e);
				throw e;
			} catch (NamingException e) {
				throw e;
			} finally {
				ConnectionFactory.cleanUp(conn, pstmt, rs);
			}
		}

		localDebug("Scope=[" + attrText + "]");

		// Callers in this class compare the result with equals, so a null default is turned into
		// "" here; an unknown key therefore yields "".
		return attrText == null ? "" : attrText;
	}

	/**
	 * Maps the flag read for mandatorySelection: "Y" gives "self" and "N" gives "parent". Any
	 * other value, including "" for an unset key, also gives "self".
	 */
	public static String getTargetMandatory(String mandatorySelection) throws SQLException, NamingException {

		String parentSelf = getCtrlProperty(mandatorySelection);
		String attrText;
		// getCtrlProperty never returns null, so the equals calls here cannot throw.
		if ((parentSelf.equals("Y")) || (parentSelf == "Y")) {
			attrText = "self";
		} else if ((parentSelf.equals("N")) || (parentSelf == "N")) {
			attrText = "parent";
		} else {
			attrText = "self";
		}

		log.debug("Scope=[" + attrText + "]");

		return attrText;
	}

	/**
	 * Only a value of exactly "Y" gives "true"; "N", "" and anything else give "false".
	 */
	public static String getStaticTargetMandatory(String mandatorySelection) throws SQLException, NamingException {
		String staticMandatory = getCtrlProperty(mandatorySelection);
		String attrText;

		if ((staticMandatory.equals("Y")) || (staticMandatory == "Y")) {
			attrText = "true";
		} else if ((staticMandatory.equals("N")) || (staticMandatory == "N")) {
			attrText = "false";
		} else {
			attrText = "false";
		}

		log.debug("staticMandatory=[" + attrText + "]");

		return attrText;
	}

	/**
	 * When DEFERMENT_COMMON_REASON is "Y", objectType is ignored and the result is WELL_DT_REAS_
	 * followed by reasonNo. Otherwise the code is built from objectType; for example, TANK with
	 * reasonNo "3" gives DEFER_TANK_REAS_3. Only reasonNo "1" to "10" and the object types
	 * FCTY_CLASS_1, WELL_HOOKUP, WELL, TANK and EQPM are recognised, and any other combination
	 * returns null.
	 */
	public static String getReasonCode(String objectType, String reasonNo) throws SQLException, NamingException {

		String attribute = getCtrlProperty("DEFERMENT_COMMON_REASON");
		String reasonCode = null;

		// The comparison is case-sensitive, so "y" or " Y" fall through to the per-type branch.
		if (attribute.equals("Y")) {
			if (reasonNo.equals("1")) {
				reasonCode = "WELL_DT_REAS_1";
			} else if (reasonNo.equals("2")) {
				reasonCode = "WELL_DT_REAS_2";
			} else if (reasonNo.equals("3")) {
				reasonCode = "WELL_DT_REAS_3";
			} else if (reasonNo.equals("4")) {
				reasonCode = "WELL_DT_REAS_4";
			} else if (reasonNo.equals("5")) {
				reasonCode = "WELL_DT_REAS_5";
			} else if (reasonNo.equals("6")) {
				reasonCode = "WELL_DT_REAS_6";
			} else if (reasonNo.equals("7")) {
				reasonCode = "WELL_DT_REAS_7";
			} else if (reasonNo.equals("8")) {
				reasonCode = "WELL_DT_REAS_8";
			} else if (reasonNo.equals("9")) {
				reasonCode = "WELL_DT_REAS_9";
			} else if (reasonNo.equals("10")) {
				reasonCode = "WELL_DT_REAS_10";
			}
		} else {
			// FCTY_CLASS_1 maps to the DEFER_FCTY_1 prefix, without the word CLASS; the other
			// types use their name as it stands.
			if (objectType.equals("FCTY_CLASS_1")) {
				if (reasonNo.equals("1")) {
					reasonCode = "DEFER_FCTY_1_REAS_1";
				} else if (reasonNo.equals("2")) {
					reasonCode = "DEFER_FCTY_1_REAS_2";
				} else if (reasonNo.equals("3")) {
					reasonCode = "DEFER_FCTY_1_REAS_3";
				} else if (reasonNo.equals("4")) {
					reasonCode = "DEFER_FCTY_1_REAS_4";
				} else if (reasonNo.equals("5")) {
					reasonCode = "DEFER_FCTY_1_REAS_5";
				} else if (reasonNo.equals("6")) {
					reasonCode = "DEFER_FCTY_1_REAS_6";
				} else if (reasonNo.equals("7")) {
					reasonCode = "DEFER_FCTY_1_REAS_7";
				} else if (reasonNo.equals("8")) {
					reasonCode = "DEFER_FCTY_1_REAS_8";
				} else if (reasonNo.equals("9")) {
					reasonCode = "DEFER_FCTY_1_REAS_9";
				} else if (reasonNo.equals("10")) {
					reasonCode = "DEFER_FCTY_1_REAS_10";
				}
			} else if (objectType.equals("WELL_HOOKUP")) {
				if (reasonNo.equals("1")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_1";
				} else if (reasonNo.equals("2")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_2";
				} else if (reasonNo.equals("3")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_3";
				} else if (reasonNo.equals("4")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_4";
				} else if (reasonNo.equals("5")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_5";
				} else if (reasonNo.equals("6")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_6";
				} else if (reasonNo.equals("7")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_7";
				} else if (reasonNo.equals("8")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_8";
				} else if (reasonNo.equals("9")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_9";
				} else if (reasonNo.equals("10")) {
					reasonCode = "DEFER_WELL_HOOKUP_REAS_10";
				}
			} else if (objectType.equals("WELL")) {
				if (reasonNo.equals("1")) {
					reasonCode = "DEFER_WELL_REAS_1";
				} else if (reasonNo.equals("2")) {
					reasonCode = "DEFER_WELL_REAS_2";
				} else if (reasonNo.equals("3")) {
					reasonCode = "DEFER_WELL_REAS_3";
				} else if (reasonNo.equals("4")) {
					reasonCode = "DEFER_WELL_REAS_4";
				} else if (reasonNo.equals("5")) {
					reasonCode = "DEFER_WELL_REAS_5";
				} else if (reasonNo.equals("6")) {
					reasonCode = "DEFER_WELL_REAS_6";
				} else if (reasonNo.equals("7")) {
					reasonCode = "DEFER_WELL_REAS_7";
				} else if (reasonNo.equals("8")) {
					reasonCode = "DEFER_WELL_REAS_8";
				} else if (reasonNo.equals("9")) {
					reasonCode = "DEFER_WELL_REAS_9";
				} else if (reasonNo.equals("10")) {
					reasonCode = "DEFER_WELL_REAS_10";
				}
			} else if (objectType.equals("TANK")) {
				if (reasonNo.equals("1")) {
					reasonCode = "DEFER_TANK_REAS_1";
				} else if (reasonNo.equals("2")) {
					reasonCode = "DEFER_TANK_REAS_2";
				} else if (reasonNo.equals("3")) {
					reasonCode = "DEFER_TANK_REAS_3";
				} else if (reasonNo.equals("4")) {
					reasonCode = "DEFER_TANK_REAS_4";
				} else if (reasonNo.equals("5")) {
					reasonCode = "DEFER_TANK_REAS_5";
				} else if (reasonNo.equals("6")) {
					reasonCode = "DEFER_TANK_REAS_6";
				} else if (reasonNo.equals("7")) {
					reasonCode = "DEFER_TANK_REAS_7";
				} else if (reasonNo.equals("8")) {
					reasonCode = "DEFER_TANK_REAS_8";
				} else if (reasonNo.equals("9")) {
					reasonCode = "DEFER_TANK_REAS_9";
				} else if (reasonNo.equals("10")) {
					reasonCode = "DEFER_TANK_REAS_10";
				}
			} else if (objectType.equals("EQPM")) {
				if (reasonNo.equals("1")) {
					reasonCode = "DEFER_EQPM_REAS_1";
				} else if (reasonNo.equals("2")) {
					reasonCode = "DEFER_EQPM_REAS_2";
				} else if (reasonNo.equals("3")) {
					reasonCode = "DEFER_EQPM_REAS_3";
				} else if (reasonNo.equals("4")) {
					reasonCode = "DEFER_EQPM_REAS_4";
				} else if (reasonNo.equals("5")) {
					reasonCode = "DEFER_EQPM_REAS_5";
				} else if (reasonNo.equals("6")) {
					reasonCode = "DEFER_EQPM_REAS_6";
				} else if (reasonNo.equals("7")) {
					reasonCode = "DEFER_EQPM_REAS_7";
				} else if (reasonNo.equals("8")) {
					reasonCode = "DEFER_EQPM_REAS_8";
				} else if (reasonNo.equals("9")) {
					reasonCode = "DEFER_EQPM_REAS_9";
				} else if (reasonNo.equals("10")) {
					reasonCode = "DEFER_EQPM_REAS_10";
				}
			}

		}
		return reasonCode;
	}

	private static void localDebug(String msg) {
		if (log.isDebugEnabled())
			log.debug(msg);
	}
}
