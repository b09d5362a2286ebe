/*
 * Filters a stream-node diagram document down to the nodes and streams of one allocation network
 * that is valid at a given date. transform reads the network's element IDs and its period from the
 * database, then walks the children of the data element three times. The first pass collects nodes
 * joined by a stream to a network node, the second adds those that exist as WELL or SND_WELL_GROUP
 * objects, and the third marks objects for removal. Streams go when neither end is in the network
 * or when their period does not suit the network's, and other objects go when their id is not a
 * network key. getStreamInfo and getID read what each pass needs from an object element, and the
 * network period is shared through a field set by the query.
 */
package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Element;

public class StreamNodeDiagramNetworkFilterTransformer implements IDocumentTransformer
{
	private Category cat = Category.getInstance(StreamNodeDiagramNetworkFilterTransformer.class.getName());
	/**
	 * Set from the rows of the network query and read by the period checks in the last pass; it
	 * starts empty, which matches none of the period branches.
	 */
	private String allocNetworkPeriod = "";
	
	/**
	 * Holds a stream's endpoints and period from its FROM_NODE_ID, TO_NODE_ID and ALLOC_PERIOD
	 * properties; the IDs stay null when the property is absent.
	 */
	private class StreamInfo
	{
		public String fromNodeID = null;
		public String toNodeID = null;
		public String allocStreamPeriod = "";
	}
	
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException 
	{
		try
		{
			cat.debug("NodeStreamDiagramNetworkFilterTransformer transform started");
			
			// Without a data element under the document there is nothing to filter, and the
			// document is returned as is.
			Element dataElm = (Element) data.selectSingleNode("data");
			
			String networkid = (String) args.get("ALLOC_NETWORK_ID");
			String date = (String) args.get("DATE");
			boolean applyFilter = false;
			
			if (dataElm == null)
			{
				cat.debug("No data element, skipping filter");
			}
			else if (networkid == null || networkid.equals(""))
			{
				cat.debug("No network id, skipping filter.");
			}
			else
			{
				cat.debug("Filtering data against networkid=" + networkid + ", date=" + date);
				applyFilter = true;
			}

			// Either missing input returns the document unchanged before any database access.
			if (!applyFilter)
			{
				return data;
			}
			
			// Both maps serve as sets: only the keys are tested, and every value stored is null.
			HashMap nodeIDsInNetwork = new HashMap();
			HashMap nodeIDsPotentiallyInNetwork = new HashMap();
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			try
			{
				conn = ConnectionFactory.getConnection();
				// Selects the network's element IDs whose validity covers the date: daytime on or
				// before it and end_date after it or open. The same date string fills both date
				// parameters, so it must follow the YYYY-MM-DDTHH24:MI:SS pattern.
				String sql = 
				          "select ta.element_id, tb.period \r\n" +
				          "from dv_alloc_network_list ta, calc_collection_version tb \r\n" +
				          "where ta.object_id=tb.object_id and ta.object_id=?\r\n" +
				          "and ta.daytime<=to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') and (ta.end_date>to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') or ta.end_date is null)\r\n";
				cat.debug("Using SQL:\r\n" + sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, networkid);
				pstmt.setString(2, date);
				pstmt.setString(3, date);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					String id = rs.getString(1);
					// The period comes through the join on object_id, and every row shares the one
					// network object_id, so each row writes the field in turn.
					allocNetworkPeriod = rs.getString(2);
					cat.debug("Adding explicit node (from db) with id=" + id + " to network list");
					nodeIDsInNetwork.put(id, null);		//Key from db
				}
			}
			finally
			{
				try
				{
					// Failures while closing are swallowed so they cannot replace the result or an
					// exception from the query.
					ConnectionFactory.cleanUp(conn, pstmt, rs);
				}
				catch (Exception ex) {}
			}

			// First pass: a stream with exactly one end in the network makes its other end a
			// candidate, e.g. from=A in the network and to=B not, so B becomes a candidate.
			// Streams with both ends or neither end in the network add nothing.
			Iterator elmIt = dataElm.elementIterator();
			while (elmIt.hasNext())
			{
				Element elm = (Element) elmIt.next();
				
				if (elm.getName().equals("object"))
				{
					String name = elm.attributeValue("name");
					
					if (name != null && (name.equals("ALLOC_STREAM") || name.equals("SND_WELL_GROUP_STREAM")))
					{						
						StreamInfo si = getStreamInfo(elm);
						boolean fromInNetwork = nodeIDsInNetwork.containsKey(si.fromNodeID);
						boolean toInNetwork = nodeIDsInNetwork.containsKey(si.toNodeID);
						
						cat.debug("Checking " + name + " with fromId=" + si.fromNodeID + ", toId=" + si.toNodeID + " => fromInNet=" + fromInNetwork + ", toInNet=" + toInNetwork);
						
						// A missing end ID is never recorded as a candidate.
						if (fromInNetwork && !toInNetwork && si.toNodeID != null)
						{
							nodeIDsPotentiallyInNetwork.put(si.toNodeID, null);
							cat.debug("Added potential well ID " + si.toNodeID);
						}
						else if (!fromInNetwork && toInNetwork && si.fromNodeID != null)
						{
							nodeIDsPotentiallyInNetwork.put(si.fromNodeID, null);
							cat.debug("Added potential well ID " + si.fromNodeID);
						}
					}
				}
			}

			//Need a second pass because you cannot guarantee that streams come before wells in the dataset
			elmIt = dataElm.elementIterator();
			// Only candidates that appear as WELL or SND_WELL_GROUP objects join the network; a
			// candidate id found on any other object type stays out.
			while (elmIt.hasNext())
			{
				Element elm = (Element) elmIt.next();
				
				if (elm.getName().equals("object"))
				{
					String name = elm.attributeValue("name");
					
					if (name != null && (name.equals("WELL") || name.equals("SND_WELL_GROUP")))
					{
						String id = getID(elm);						
						boolean isCandidate = nodeIDsPotentiallyInNetwork.containsKey(id);
						cat.debug("Checking " + name + " with id=" + id + ", isCandidate=" + isCandidate);
						
						if (isCandidate)
						{
							cat.debug("Adding " + name + " with id=" + id + " to network list");
							nodeIDsInNetwork.put(id, null);		//Key from XML data
						}
					}
				}
			}
			
			// Removals are collected first and applied after the loop, so the child list is not
			// changed while it is being iterated.
			ArrayList elementsToRemove = new ArrayList();					
			elmIt = dataElm.elementIterator();
			while (elmIt.hasNext())
			{
				Element elm = (Element) elmIt.next();
				String type = elm.getName();
				String name = elm.attributeValue("name");
				boolean remove = false;
				
				// class elements are always kept; only object elements are judged, by their name
				// attribute.
				if (!type.equals("class"))
				{
					if (type.equals("object"))
					{
						if (name.equals("ALLOC_STREAM") || name.equals("SND_WELL_GROUP_STREAM"))
						{
							StreamInfo si = getStreamInfo(elm);
							
							// A stream stays when either end is in the network; the period check
							// below can still mark it.
							if (!nodeIDsInNetwork.containsKey(si.fromNodeID) && !nodeIDsInNetwork.containsKey(si.toNodeID))
							{
								remove = true;
							}
							
							//Also need to ensure that the stream's period matches that of the network.
							if (name.equals("ALLOC_STREAM"))
							{
								// A network period that matches none of these branches, including
								// the empty starting value, drops no stream by period.
								if (allocNetworkPeriod.equals("DAY"))
								{
									//For allocation network "Day", streams of period "Day", "Day-Month", "Day-Month-Year", "Sub-Day-Day" and "Sub-Day-Day-month" should appear 
								    if (!si.allocStreamPeriod.equals("DAY") &&
								        !si.allocStreamPeriod.equals("DAY_MONTH") &&
								        !si.allocStreamPeriod.equals("DAY_MONTH_YEAR") &&
								        !si.allocStreamPeriod.equals("SUB_DAY_DAY") &&
								        !si.allocStreamPeriod.equals("SUB_DAY_DAY_MONTH"))
									{
										remove = true;
									}
								}
								else if (allocNetworkPeriod.equals("MONTH"))
								{
									//For allocation network "Month", streams of period "Month", "Month-Year", "Day-Month", "Day-Month-Year" and "Sub-Day-Day-month" should appear
								    if (!si.allocStreamPeriod.equals("MONTH") &&
							            !si.allocStreamPeriod.equals("MONTH_YEAR") &&
									    !si.allocStreamPeriod.equals("DAY_MONTH") &&
										!si.allocStreamPeriod.equals("DAY_MONTH_YEAR") &&
										!si.allocStreamPeriod.equals("SUB_DAY_DAY_MONTH"))
								    {
								        remove = true;
								    }
								}
								else if (allocNetworkPeriod.equals("YEAR"))
								{
									//For allocation network "Year", streams of period "Year", "Month-Year" or "Day-Month-Year" should appear 
								    if (!si.allocStreamPeriod.equals("YEAR") &&
								        !si.allocStreamPeriod.equals("MONTH_YEAR") &&
								        !si.allocStreamPeriod.equals("DAY_MONTH_YEAR"))
								    {
								        remove = true;
								    }
								}
								else if (allocNetworkPeriod.equals("SUB_DAY"))
								{
                                    //For allocation network of period "Sub-Day", streams of period "Sub-Day", "Sub-Day-Day" or "Sub-Day-Day-month" should appear 
								    if (!si.allocStreamPeriod.equals("SUB_DAY") &&
								        !si.allocStreamPeriod.equals("SUB_DAY_DAY") &&
                                        !si.allocStreamPeriod.equals("SUB_DAY_DAY_MONTH"))
								    {
								        remove = true;
								    }
								}
								else if (allocNetworkPeriod.equals("DAY_MONTH"))
								{
                                    //For allocation network "Day-Month", all streams except for "Sub-Day" should appear
								    if (si.allocStreamPeriod.equals("SUB_DAY"))
								    {
                                        remove = true;
								    }
								}
								else if (allocNetworkPeriod.equals("SUB_DAY_DAY"))
								{
                                    //For allocation network "Sub-Day-Day", all streams except for "Month" should appear
								    if (si.allocStreamPeriod.equals("MONTH"))
								    {
                                        remove = true;
								    }
								}
							}
						}
						else if (name.equals("STREAM_NODE_DIAGRAM_META"))
						{
							//Diagram metadata is always kept
						}
						else
						{
							// Any other object, nodes included, stays only when its id text is a
							// key from the database or a promoted candidate.
							String id = getID(elm);

							if (!nodeIDsInNetwork.containsKey(id))
							{
								remove = true;
							}
						}
					}
				}
				
				if (remove)
				{
					cat.debug("Adding element of type " + type + " name=" + name + " to removal list");
					elementsToRemove.add(elm);
				}
			}
			
			elmIt = elementsToRemove.iterator();
			while (elmIt.hasNext())
			{
				Element elm = (Element) elmIt.next();
				dataElm.remove(elm);
			}
			
			cat.debug("Removed " + elementsToRemove.size() + " elements.");
			
			elementsToRemove.clear();
			nodeIDsInNetwork.clear();
			nodeIDsPotentiallyInNetwork.clear();
			elementsToRemove = null;
			nodeIDsInNetwork = null;
			nodeIDsPotentiallyInNetwork = null;
			
			return data;
		}
		catch (Exception ex)
		{
			// Any failure, SQL errors included, is wrapped with its message and cause; the finally
			// block still logs completion.
			throw new TransformerException("NodeStreamDiagramNetworkFilterTransformer transform failed, exception message is " + ex.getMessage(), ex);
		}
		finally
		{
			cat.debug("NodeStreamDiagramNetworkFilterTransformer transform done");
		}
	}
	
	/**
	 * Scans the object's child elements by their name attribute; if a property appears twice, the
	 * later one wins. ALLOC_PERIOD stays empty when the property is absent.
	 */
	private StreamInfo getStreamInfo(Element objElm)
	{
		StreamInfo info = new StreamInfo();
		Iterator propIt = objElm.elementIterator();
		
		while (propIt.hasNext())
		{
			Element propElm = (Element) propIt.next();
			String name = propElm.attributeValue("name");
			
			if (name != null && name.equals("FROM_NODE_ID"))
			{
				info.fromNodeID = propElm.attributeValue("datavalue");
			}
			else if (name != null && name.equals("TO_NODE_ID"))
			{
				info.toNodeID = propElm.attributeValue("datavalue");
			}
			else if (name != null && name.equals("ALLOC_PERIOD"))
			{
			    info.allocStreamPeriod = propElm.attributeValue("datavalue");		
			}
		}
		
		return info;
	}
	
	/**
	 * Returns the text of the object's id child, the value compared against network keys; dom4j
	 * gives null when there is no such child.
	 */
	private String getID(Element objElm)
	{
		return objElm.elementText("id");
	}
}
