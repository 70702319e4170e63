/*
 * Checks the spreadsheet reader and writer. Titles written by writeTitles come back unchanged, and
 * readTitles keeps only the first column of the first sheet. It trims text, skips blank or missing
 * cells, and turns numbers and formulas into the text a spreadsheet would show.
 */
package com.privaro.publisher.service;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExcelServiceTest {

    @TempDir
    Path dir;

    private final ExcelService excel = new ExcelService();

    @Test
    void savedTitlesReadBackAsWritten() throws Exception {
        File file = dir.resolve("titles.xlsx").toFile();
        // A non-Latin title, one with digits and a purely numeric one check that nothing is
        // reinterpreted on the way back.
        List<String> titles = List.of("كيف تبدأ مدونة", "Ten tips for 2025", "3");

        excel.writeTitles(file, titles);

        assertEquals(titles, excel.readTitles(file));
    }

    @Test
    void readsFirstColumnAsShownSkippingBlanks() throws Exception {
        File file = dir.resolve("mixed.xlsx").toFile();
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            Row first = sheet.createRow(0);
            first.createCell(0).setCellValue("  First title  ");
            first.createCell(1).setCellValue("not a title");
            sheet.createRow(1).createCell(0).setCellValue("   ");
            sheet.createRow(2).createCell(0); // a blank cell
            sheet.createRow(3).createCell(1).setCellValue("second column only");
            // Row index 4 is never created, so the reader must tolerate gaps; the number must read
            // as 2024 rather than 2024.0.
            sheet.createRow(5).createCell(0).setCellValue(2024);
            sheet.createRow(6).createCell(0).setCellValue(3.5);
            // A6 is the cell holding 2024, so the shown value is Best of 2024, which the reader
            // must evaluate rather than return the formula text.
            sheet.createRow(7).createCell(0).setCellFormula("\"Best of \"&A6");
            workbook.createSheet("other").createRow(0).createCell(0).setCellValue("other sheet");
            workbook.write(out);
        }

        assertEquals(List.of("First title", "2024", "3.5", "Best of 2024"), excel.readTitles(file));
    }
}
