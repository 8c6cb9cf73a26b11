/*
 * Produces a PDF of a list of row maps from a compiled JasperReports template in the shared
 * folder, passing column names as header parameters and reportName as the title parameter. After
 * filling, an empty filePath streams the PDF to the servlet response as a download, which needs
 * the constructor that takes a response. Any other path writes filePath plus reportName plus .pdf
 * to disk. Each failure is rethrown wrapped in a RuntimeException.
 */
package com.telbevex.fw.export;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * @Name : PDFExporter.java
 * @Description : This class creates the PDF Report for any query executed in
 *              AMS.
 */

public class PDFExporter implements Exporter {
	private List<Map<String, ?>> resultList = new ArrayList<Map<String, ?>>();
	private List<String> columns = new ArrayList<String>();
	private String reportName;
	private String filePath;
	private String jasperFileName;
	private HttpServletResponse response;

	public PDFExporter(String filePath, String reportName, String jasperFileName, List<String> columns,
			List<Map<String, ?>> resultList, HttpServletResponse response) {
		this.reportName = reportName;
		this.columns = columns;
		this.resultList = resultList;
		this.jasperFileName = jasperFileName;
		this.filePath = filePath;
		this.response = response;
	}

	public PDFExporter(String filePath, String reportName, String jasperFileName, List<String> columns,
			List<Map<String, ?>> resultList) {
		this.reportName = reportName;
		this.columns = columns;
		this.resultList = resultList;
		this.jasperFileName = jasperFileName;
		this.filePath = filePath;
	}

	@Override
	public void export() {

		try {

			// The template file name is appended to the folder unchanged.
			String fileName = jasperLocation + jasperFileName;
			FileInputStream fis = new FileInputStream(fileName);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
			JRMapCollectionDataSource dataSource = new JRMapCollectionDataSource(resultList);
			HashMap<String, Object> params = new HashMap<String, Object>();

			// At most 15 header parameters are set: with 20 columns, header1 to header14 take the
			// first 14 names and header15 is Content, while exactly 15 columns go through the else
			// branch unchanged.
			if (columns.size() > 15) {
				for (int i = 0; i < 14; i++) {
					params.put("header" + (i + 1), columns.get(i));
				}
				params.put("header15", "Content");
			} else {
				for (int i = 0; i < columns.size(); i++) {
					params.put("header" + (i + 1), columns.get(i));
				}
			}

			params.put("title", reportName);

			JasperReport jasperReport;
			try {
				jasperReport = (JasperReport) JRLoader.loadObject(bufferedInputStream);
			} finally {
				// Closing the buffered stream closes the file stream too, even if loading throws.
				bufferedInputStream.close();
			}
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, params, dataSource);
			if (filePath.isEmpty()) {
				// Download headers are set before the PDF bytes are written to the response.
				prepareDownload();
				JasperExportManager.exportReportToPdfStream(jasperPrint, response.getOutputStream());
				response.getOutputStream().close();
			} else
				JasperExportManager.exportReportToPdfFile(jasperPrint, filePath+reportName+".pdf");

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	private void prepareDownload() {
		response.setContentType("application/pdf");
		response.setHeader("Content-Disposition", "attachment;filename=" + reportName + ".pdf");
		response.setHeader("Expires", "0");
		response.setHeader("Pragma", "cache");
		response.setHeader("Cache-Control", "private");
	}
}
