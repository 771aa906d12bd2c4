// Stand-in for the framework's Excel service, on POI.
package com.af.v4.system.common.core.proxy.excel;

import com.af.v4.system.common.core.exception.LogicException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.springframework.stereotype.Service;

@Service
public class ExcelService implements IExcelServiceProxy {
    @Override
    public List<Map<Integer, String>> importExcel(InputStream input, JSONArray titles) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (var workbook = WorkbookFactory.create(input)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            List<String> names = new ArrayList<>();
            for (int c = 0; c < header.getLastCellNum(); c++) {
                names.add(formatter.formatCellValue(header.getCell(c)).trim());
            }
            int[] columns = new int[titles.length()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = names.indexOf(titles.getString(i));
                if (columns[i] < 0) {
                    throw new LogicException("导入文件缺少列[%s]".formatted(titles.getString(i)), "importExcel");
                }
            }
            List<Map<Integer, String>> rows = new ArrayList<>();
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<Integer, String> values = new HashMap<>();
                for (int i = 0; row != null && i < columns.length; i++) {
                    values.put(i, formatter.formatCellValue(row.getCell(columns[i])).trim());
                }
                if (values.values().stream().anyMatch(value -> !value.isEmpty())) {
                    rows.add(values);
                }
            }
            return rows;
        }
    }
}
