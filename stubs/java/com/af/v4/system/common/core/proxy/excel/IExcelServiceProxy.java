// Stand-in for the framework's Excel service interface.
package com.af.v4.system.common.core.proxy.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface IExcelServiceProxy {
    List<Map<Integer, String>> importExcel(InputStream input, JSONArray titles) throws IOException;
}
