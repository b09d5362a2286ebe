package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.dom4j.Element;

/**
 * Validates stream formula screen data. A request with FORMULA properties gets a syntax check;
 * otherwise STRM_FORMULA_VARIABLE objects get a database check for circular or inapplicable
 * references. Failures use status 2 with a user-facing text.
 */
public class ValidateStreamFormulaBusinessAction implements BusinessAction
{

	private static Category cat = Category.getInstance(ValidateStreamFormulaBusinessAction.class.getName());
	
	protected UserEvent userEvent; 

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		
		// Formula
		List objects = userEvent.getDocument().selectNodes("/data/object[@name='STRM_FORMULA']/property[@name='FORMULA']");
		// Formula properties take precedence, so variable objects are checked only when no FORMULA
		// property is present. If neither is present, an empty default response is returned.
		if (objects.size()>0)
		{
			response = validateFormula(conn, objects.iterator());
		} 
		else
		{
			// Formula variable
			objects = userEvent.getDocument().selectNodes("/data/object[@name='STRM_FORMULA_VARIABLE']");
			if (objects.size()>0)
			{
				response = validateFormulaVariable(conn, objects.iterator());
			}
		}
		
		return response;
	}
	
	
	/**
	 * Returns at the first failing formula. Empty or blank formulas are skipped and count as
	 * valid.
	 */
	private UserEventResponse validateFormula(Connection conn, Iterator it)
	{
		// Validate the following for formula:
		//---- SYNTAX -------------
		// - Error if formula contains @
		// - If just LETTERS in formula, then it should be just one letter
		// - Test that formula can be parsed
		//

		  cat.debug("Entered validateFormula");
		Boolean moreThanOneLetter = false;
		UserEventResponse response = new UserEventResponse();

		
		while (it.hasNext())
		{
			Element propertyElm = (Element) it.next();
			String formula = propertyElm.attributeValue("datavalue").trim();
			
			if (formula.length()>0)
			{
				//---- Syntax ----------------------------------------------------
				if (formula.replaceAll("@", "***ERROR***").indexOf("***ERROR***")>=0)
				{
					cat.debug("Illegal formula: "+formula);
					response.setStatusCode(2);
					response.setText("Variable names in formula should not exist the character @.");
					return response;
				}
				
				// Keywords are masked so they are not taken for multi-letter variables. For
				// example "NVL(A,0)+B" becomes "@(A,0)+B" and passes, while "AB+C" fails. Only
				// uppercase runs are checked.
				String tempFormula = formula.replaceAll("NVL", "@").replaceAll("ZERO", "@").replaceAll("NULL", "@");
				if (tempFormula.replaceAll("[A-Z][A-Z]+", "***ERROR***").indexOf("***ERROR***")>=0)
				{
					moreThanOneLetter = true;
				}
				if (moreThanOneLetter)
				{
					cat.debug("Illegal formula: "+formula);
					response.setStatusCode(2);
					response.setText("Variable names in formula should only have one letter\n\nFormula: "+formula);
					return response;
				}
				
				//---- Test ------------------------------------------------------
				// Check that formula can be parsed. If not an exception will be thrown
				// Needs some modifications to formula to get it to parse correctly:
				//  - variable names are replaced by numbers
							
				String temp1 = null, temp2 = null, modifiedFormula = null;

			    // Keywords become lowercase SQL so modifyFormula, which replaces only uppercase
			    // runs, leaves them alone. For example "NVL(A,ZERO)" becomes
			    // "nvl(A,ecdp_stream_formula.zero)" and then something like
			    // "nvl(73,ecdp_stream_formula.zero)".
			    String sqlFormula = formula.toUpperCase().replaceAll("NVL", "nvl").replaceAll("ZERO", "ecdp_stream_formula.zero").replaceAll("NULL", "null");

			    modifiedFormula = modifyFormula(sqlFormula);
			    
			    // The formula is judged by whether the database can evaluate it. Any SQLException,
			    // not only a syntax error, is reported as an illegal formula.
			    String testSQL = "select "+modifiedFormula+" from dual";
			    
			    cat.debug("FORMULA..........: "+formula);
			    cat.debug("FORMULA TEMP 1...: "+temp1);
			    cat.debug("FORMULA TEMP 2...: "+temp2);
			    cat.debug("FORMULA modified : "+modifiedFormula);
			    cat.debug("FORMULA test SQL : "+testSQL);
				// Statements etc for db handling
				Statement stmt = null;
				ResultSet rs = null;
				try
				{
					stmt = conn.createStatement();
					rs = stmt.executeQuery(testSQL);
					while (rs.next())
					{
						// Do nothing
					}					
				}
				catch(SQLException e)
				{
					// Parse of formula failed
					cat.debug("Illegal formula: "+formula);
					response.setStatusCode(2);
					response.setText("Illegal formula: "+formula);
					return response;
				}
				finally 
				{ 
					ConnectionFactory.cleanUp(null, stmt, rs); 
				} 
			}  // If formula has len>0
		}
		
		return response;
	}

	private UserEventResponse validateFormulaVariable(Connection conn, Iterator it)
	{
		cat.debug("Entered validateFormulaVariable");
		//---- SEMANTICS ----------
		// - Check that any reference to a formula (formula_ref_id or object_ref_id) don't guide to a circular formula.
		// - Check that any reference to a formula (formula_ref_id or object_ref_id) don't reference a method that
		//   is not applicable for that formula at that daytime.
		//

		UserEventResponse response = new UserEventResponse();
		
		while (it.hasNext())
		{
			Element objectElm = (Element) it.next();
			String objectStatus = objectElm.attributeValue("status");
			cat.debug("object status: "+objectStatus);
			
			// Only new or changed variables are checked; objects with any other status, or none,
			// are skipped.
			if (!"create".equalsIgnoreCase(objectStatus) && !"modify".equalsIgnoreCase(objectStatus))
				continue;
			
			// The formula's daytime, object and method come from the request parameters and are
			// the same for every variable checked.
			String streamFormulaDaytime = userEvent.getParameter("RetrieveArgs.formula.DAYTIME");
			String streamFormulaObjectID = userEvent.getParameter("RetrieveArgs.formula.OBJECT_ID");
			String streamFormulaMethod = userEvent.getParameter("RetrieveArgs.formula.FORMULA_METHOD");
			// Each checked object must carry VARIABLE_NAME, OBJECT_METHOD and OBJECT_ID
			// properties, because getText is called on the selected node directly.
			String variableName = objectElm.selectSingleNode("property[@name='VARIABLE_NAME']/@datavalue").getText();
			String variableMethod = objectElm.selectSingleNode("property[@name='OBJECT_METHOD']/@datavalue").getText();
			String variableObjectID = objectElm.selectSingleNode("property[@name='OBJECT_ID']/@datavalue").getText();
			
			cat.debug("streamFormulaDaytime : "+streamFormulaDaytime);
			cat.debug("streamFormulaObjectID: "+streamFormulaObjectID);
			cat.debug("streamFormulaMethod .: "+streamFormulaMethod);
			cat.debug("variableMethod .....: "+variableMethod);
			cat.debug("variableObjectID ...: "+variableObjectID);
			
		    //---- Semantics -----------------------------------------------------
			// Check that any reference to a formula (formula_ref_id or object_ref_id) don't guide to a circular formula.
			// Check that any reference to a formula (formula_ref_id or object_ref_id) don't reference a method that
			//   is not defined for the referenced formula at that daytime.

		    String testSQL = "select EcDp_Stream_Formula.checkCircularReference(?, ?, ?, ?, ?) from dual";
					    
			// Statements etc for db handling
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				Date daytime = DateHelper.toDate(streamFormulaDaytime);
				cat.debug("Daytime as date: "+daytime);
				cat.debug("select EcDp_Stream_Formula.checkCircularReference('"+daytime+"', '"+
						variableObjectID+"', '"+variableMethod+"', '"+streamFormulaObjectID+"', '"+
						streamFormulaMethod+"') from dual");
				
				stmt = conn.prepareStatement(testSQL);
				stmt.setDate(1, daytime);
				stmt.setString(2, variableObjectID);
				stmt.setString(3, variableMethod);
				stmt.setString(4, streamFormulaObjectID);
				stmt.setString(5, streamFormulaMethod);
				
				rs = stmt.executeQuery();
				// No row returned counts as a pass.
				if (rs.next())
				{
					int checkResponse = rs.getInt(1);
					// 0 means valid, -1 means a circular reference, and any other nonzero value
					// means the method is not defined at that daytime.
					if (checkResponse != 0)
					{
						cat.debug("checkResponse: "+checkResponse);
						response.setStatusCode(2);
						if (checkResponse==-1)
							response.setText("Formula variable "+variableName+" introduces circular reference.");
						else
							response.setText("Formula variable "+variableName+" reference a method that is not defined for daytime "+streamFormulaDaytime+".");
						return response;
					}
				}					
			}
			catch(SQLException e)
			{
				cat.debug("Illegal formula variable: "+variableName, e);
				response.setStatusCode(2);
				response.setText(e.getMessage());
				return response;
			}
			catch(ParseException e)
			{
				cat.debug("Illegal formula variable: "+variableName, e);
				response.setStatusCode(2);
				response.setText(e.getMessage());
				return response;
			}
			finally 
			{ 
				ConnectionFactory.cleanUp(null, stmt, rs); 
			} 
			
		}		
		return response;
	}
	
	/**
	 * Initializes the action with the incoming user event.
	 * 
	 * @param userEvent the incoming user event
	 * @throws UnableToMakeBusinessAction
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		this.userEvent = userEvent;
		// This is optional but good for debugging purposes
		if (cat.isDebugEnabled())
		{
			try
			{
				cat.debug("UserEvent xml = "+XMLFormatHelper.toXml(userEvent.getDocument()));
			}
			catch (IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}
	
	/**
	 * Replaces each run of uppercase letters with a random integer from 55 to 104
	 * (Math.random()*50+55 truncated). The value is never zero, so division by a variable cannot
	 * fail on zero. Lowercase text is kept as is.
	 */
	public static String modifyFormula(String inFormula){
		String outFormula = "";
		
		// Each pass replaces one run, so the loop ends once no uppercase letter remains.
		while(inFormula.matches(".*[A-Z]+.*")){
			int randInt = (int)(Math.random() * 50 + 55);
			outFormula = inFormula.replaceFirst("[A-Z]+", randInt+"");
			inFormula = outFormula;
		}
		
		outFormula = inFormula;
		
		return outFormula;
	}

	
	

}
