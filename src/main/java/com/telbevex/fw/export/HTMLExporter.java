/*
 * Produces an HTML export of a list of row maps. It loads a compiled JasperReports template from
 * the shared template folder, fills it with the rows plus header1 to headerN parameters taken from
 * the column names in order, and writes the result. An empty filePath streams the page to the
 * servlet response as an attachment, which needs the constructor that takes a response. Any other
 * path writes filePath plus reportName plus .html to disk. Each failure is rethrown wrapped in a
 * RuntimeException.
 */
package com.telbevex.fw.export;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;

public class HTMLExporter implements Exporter {

    private List<Map<String, ?>> resultList = new ArrayList<Map<String, ?>>();
    private List<String> columns = new ArrayList<String>();
    private String reportName;
    private String filePath;

    private String jasperFileName;
    private HttpServletResponse response;

    public HTMLExporter(String filePath, String reportName, String jasperFileName, List<String> columns,
            List<Map<String, ?>> resultList, HttpServletResponse response) {
        this.reportName = reportName;
        this.jasperFileName = jasperFileName;
        this.columns = columns;
        this.resultList = resultList;
        this.filePath = filePath;
        this.response = response;
    }
    public HTMLExporter(String filePath, String reportName, String jasperFileName, List<String> columns,
            List<Map<String, ?>> resultList) {
        this.reportName = reportName;
        this.jasperFileName = jasperFileName;
        this.columns = columns;
        this.resultList = resultList;
        this.filePath = filePath;
    }

    @Override
    public void export() {
        try {
            String fileName = jasperLocation + jasperFileName;
            FileInputStream fis = new FileInputStream(fileName);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
            // Each map in resultList is one report row, and its keys are matched to the template's
            // field names.
            JRMapCollectionDataSource dataSource = new JRMapCollectionDataSource(resultList);
            HashMap<String, Object> params = new HashMap<String, Object>();
            for (int i = 0; i < columns.size(); i++) {
                // With three columns this sets header1, header2 and header3; an empty list sets
                // none.
                params.put("header" + (i + 1), columns.get(i));
            }
            JasperReport jasperReport;
            try {
                jasperReport = (JasperReport) JRLoader.loadObject(bufferedInputStream);
            } finally {
                // The stream is closed whether or not the template loads, and the loaded object is
                // cast to JasperReport, so any other serialized object in that file fails here.
                bufferedInputStream.close();
            }
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, params, dataSource);

            if (filePath.isEmpty()) {
                // Headers are set first, before the exporter writes to the response stream and
                // commits it.
                prepareDownload();
                JRExporter exporter = new HtmlExporter();
                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                SimpleHtmlExporterOutput output = new SimpleHtmlExporterOutput(response.getOutputStream());
                exporter.setExporterOutput(output);
                exporter.exportReport();
                response.getOutputStream().close();
            } else
                JasperExportManager.exportReportToHtmlFile(jasperPrint, filePath+reportName+".html");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private void prepareDownload()
    {
        response.setContentType("application/html");
        // reportName goes into the filename as given, with .html added.
        response.setHeader("Content-Disposition","attachment;filename="+reportName+".html");
        response.setHeader("Expires", "0");
        response.setHeader("Pragma", "cache");
        response.setHeader("Cache-Control", "private");
    }




}
