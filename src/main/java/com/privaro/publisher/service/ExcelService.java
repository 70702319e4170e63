package com.privaro.publisher.service;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

/**
 * Reads and writes title files: an Excel workbook whose first sheet holds one article title per
 * row in its first column.
 */
@Log4j2
public class ExcelService {

    /**
     * The titles of the file's first sheet, first column, in row order. Each cell gives its text as
     * the spreadsheet shows it (a number 2024 gives "2024"), trimmed; blank cells are skipped.
     */
    public List<String> readTitles(File file) throws IOException {
        List<String> titles = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            if (workbook.getNumberOfSheets() == 0) {
                return titles;
            }
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (Row row : sheet) {
                Cell cell = row.getCell(0);
                if (cell == null) {
                    continue;
                }
                String title = formatter.formatCellValue(cell, evaluator).trim();
                if (!title.isEmpty()) {
                    titles.add(title);
                }
            }
        }
        log.info("Read {} title(s) from {}", titles.size(), file.getName());
        return titles;
    }

    /** Writes the titles one a row into the first column of a new workbook's only sheet. */
    public void writeTitles(File file, List<String> titles) throws IOException {
        try (Workbook workbook = new XSSFWorkbook();
             OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Titles");
            for (int i = 0; i < titles.size(); i++) {
                sheet.createRow(i).createCell(0).setCellValue(titles.get(i));
            }
            workbook.write(out);
        }
    }
}
