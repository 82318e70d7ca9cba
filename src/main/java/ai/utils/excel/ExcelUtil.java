package ai.utils.excel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reading Excel workbooks (.xls and .xlsx) with POI. A workbook that cannot be read throws
 * UncheckedIOException.
 */
public class ExcelUtil {

	/** The names of the sheets of the workbook at path, in workbook order. */
	public static List<String> getSheetName(String path) {
		List<String> names = new ArrayList<String>();
		try (Workbook wb = getWorkbook(path)) {
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				names.add(wb.getSheetName(i));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return names;
	}

	/** The workbook at path, read into memory (the file is closed again). */
	public static Workbook getWorkbook(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return WorkbookFactory.create(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the workbook " + path, e);
		}
	}

	/**
	 * The cells of column col (from 0) of the sheet, one per row from row rowOffset (from 0) to the
	 * last row of the sheet, each as Excel shows it (formulas evaluated); "" for an empty cell or row.
	 * Empty for a sheet the workbook does not have.
	 */
	public static Collection<String> getExcelDataByColumn(Workbook wb, String sheetName, int col, int rowOffset) {
		List<String> cells = new ArrayList<String>();
		Sheet sheet = wb.getSheet(sheetName);
		if (sheet == null) {
			return cells;
		}
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
		for (int r = rowOffset; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			Cell cell = row == null ? null : row.getCell(col);
			cells.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator));
		}
		return cells;
	}
}
