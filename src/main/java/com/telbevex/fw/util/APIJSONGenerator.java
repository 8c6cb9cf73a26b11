/*
 * Generates per-table JSON descriptors from two configuration files under confFolder.
 * createJSONAPI reads servlet.json and parses Table.xml through getTableData into a map from table
 * name to column attribute maps. It then writes data_json/<key>.json for each servlet key that
 * names a table, holding the servlet's name and handler plus one field entry per column. Table.xml
 * is parsed once, before any file is written, so a parse failure stops every output.
 */
package com.telbevex.fw.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APIJSONGenerator {

	/**
	 * The server home's conf folder, taken from the "home" system property as GetServlet does.
	 */
	private static String confFolder = System.getProperty("home") + File.separator + "conf" + File.separator;

	/**
	 * Type names that get display_type "text"; matching is exact and case-sensitive against the
	 * trimmed column-type text.
	 */
	List<String> str_col = Arrays.asList("STRING");
	/**
	 * Type names that get display_type "number"; disjoint from str_col and from "BOOLEAN", so at
	 * most one display_type is set per field.
	 */
	List<String> number_col = Arrays.asList("LONG","INTEGER","DOUBLE");

	public static void main(String[] args) {

		APIJSONGenerator api = new APIJSONGenerator();
		api.createJSONAPI();
	}

	/**
	 * Keys the result by trimmed table name, so a repeated table name replaces the earlier entry;
	 * each column map always holds all eight keys, with absent optional elements stored as "".
	 */
	public HashMap<String, List<HashMap<String, String>>> getTableData() throws Exception {
		HashMap<String, List<HashMap<String, String>>> table_map = new HashMap<>();

		File file = new File(confFolder + "table" + File.separator + "Table.xml");
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities while parsing the table definitions
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);

		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc;
		doc = dBuilder.parse(file);

		NodeList table_list = doc.getElementsByTagName("table");
		for (int i = 0; i < table_list.getLength(); i++) {
			Node nNode = table_list.item(i);
			// A table element without a name attribute makes getNamedItem return null, and the
			// NullPointerException propagates to the caller.
			String table_name = nNode.getAttributes().getNamedItem("name").getNodeValue().trim();
			// getElementsByTagName searches all descendants, not only direct children, so nested
			// column elements are collected too.
			NodeList col_list = ((Element) nNode).getElementsByTagName("column");

			List<HashMap<String, String>> table_lst = new ArrayList<>();
			for (int j = 0; j < col_list.getLength(); j++) {
				Node cnode = col_list.item(j);
				if (cnode.getNodeType() == Node.ELEMENT_NODE) {

					HashMap<String, String> column = new HashMap<>();
					Element telem = (Element) cnode;
					String col_name = telem.getAttribute("name").trim();
					// column-type is required: when it is absent, item(0) is null and the call
					// throws.
					String type = telem.getElementsByTagName("column-type").item(0).getTextContent().trim();
					String size = "";
					if (telem.getElementsByTagName("size").item(0) != null) {
						size = telem.getElementsByTagName("size").item(0).getTextContent().trim();
					}
					String autogen = "";
					if (telem.getElementsByTagName("autogen").item(0) != null) {
						autogen = telem.getElementsByTagName("autogen").item(0).getTextContent().trim();
					}
					String primary_key = "";
					if (telem.getElementsByTagName("primary-key").item(0) != null) {
						primary_key = telem.getElementsByTagName("primary-key").item(0).getTextContent().trim();
					}
					String f_table = "";
					if (telem.getElementsByTagName("foreign-table").item(0) != null) {
						f_table = telem.getElementsByTagName("foreign-table").item(0).getTextContent().trim();
					}
					String fk_col = "";
					if (telem.getElementsByTagName("foreign-column").item(0) != null) {
						fk_col = telem.getElementsByTagName("foreign-column").item(0).getTextContent().trim();
					}
					// Unlike the other optional values, a missing default_value is stored as null
					// rather than "".
					String default_value = null;
					if (telem.getElementsByTagName("default_value").item(0) != null) {
						default_value = telem.getElementsByTagName("default_value").item(0).getTextContent().trim();
					}


					column.put("NAME", col_name);
					column.put("TYPE", type);
					column.put("SIZE", size);
					column.put("AUTOGEN", autogen);
					column.put("PRIMARYKEY", primary_key);
					column.put("FOREIGN_TABLE", f_table);
					column.put("FOREIGN_COLUMN", fk_col);
					column.put("DEFAULT_VALUE", default_value);

					table_lst.add(column);
				}
			}

			table_map.put(table_name, table_lst);
		}

		return table_map;
	}

	/**
	 * Lines are concatenated without separators; if reading fails, the trace is printed and an
	 * empty string is passed to the JSONObject constructor.
	 */
	public static JSONObject readFile(String filename)
	{
		String result = "";
		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}

			result = sb.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return new JSONObject(result);
	}

	public void createJSONAPI() {

		// Called outside the try block, so an exception while building this object escapes
		// createJSONAPI.
		JSONObject servlet = readFile(confFolder + "servlet" + File.separator + "servlet.json");
		System.out.println(servlet);

		Iterator<String> keys = servlet.keys();
		try {
			HashMap<String, List<HashMap<String, String>>> table_map = getTableData();
			while(keys.hasNext()) {
				String key = keys.next();
				// A servlet key with no matching table is skipped, and its file is left as it is.
				if(!table_map.containsKey(key)) {
					System.out.println("No table "+key+" in Table.xml");
					continue;
				}
				
				// Each servlet value must be a JSON object; any other value throws here, and the
				// outer catch ends processing of the remaining keys.
				JSONObject obj = (JSONObject)servlet.get(key);
				JSONObject servletjs = new JSONObject();
				
				File f = new File(confFolder + "servlet" + File.separator + "data_json" + File.separator + key + ".json");
				if(f.exists()) { 
					f.delete();
				}
				// Throws IOException when the data_json folder does not exist, which the outer
				// catch turns into stopping the whole loop.
				f.createNewFile();
				
				servletjs.put("name", obj.get("name"));
				servletjs.put("table", key);
				servletjs.put("handler", obj.get("handler"));

				List<HashMap<String, String>> col_list = table_map.get(key);
				JSONArray field_arr = new JSONArray();
				for (HashMap<String, String> col_map : col_list) {
					JSONObject field = new JSONObject();
					String nm = col_map.get("NAME");
					String type = col_map.get("TYPE");
					String foreign_table = col_map.get("FOREIGN_TABLE");
					// For example, column USER_ID of type LONG gives name and column "user_id",
					// type "long" and display_type "number"; a type in none of the lists, such as
					// DATE, gets no display_type.
					field.put("name", nm.toLowerCase());
					field.put("type", type.toLowerCase());
					field.put("column", nm.toLowerCase());
					// Stored as the strings "false" and "true", not JSON booleans.
					field.put("readonly", "false");
					field.put("listview", "true");
					if(number_col.contains(type)) {
						field.put("display_type", "number");
					}
					if ("BOOLEAN".equals(type)) {
						field.put("display_type", "boolean");
					}
					if(str_col.contains(type)) {
						field.put("display_type", "text");
					}
					// Never null here because getTableData defaults foreign-table to "".
					if(!foreign_table.isEmpty()) {
						field.put("reference", foreign_table.toLowerCase());
					}
					field_arr.put(field);
				}
				

				servletjs.put("fields", field_arr);
				
				ObjectMapper mapper = new ObjectMapper();
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
					// Jackson re-reads the org.json text so it can be written with its default
					// pretty printer.
					Object json = mapper.readValue(servletjs.toString(), Object.class);
					String indented = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
					writer.write(indented);
					
					System.out.println("File Created "+key+".json");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
