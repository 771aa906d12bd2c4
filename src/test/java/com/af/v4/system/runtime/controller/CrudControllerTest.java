/*
 * Drives the Excel import endpoint end to end: each test builds a workbook in memory, posts it as
 * a multipart request with a config name and a user JSON, then checks the JSON answer, the rows
 * left in t_user and the captured log. The table is emptied before each test, so row lists and
 * counts belong to that test alone. Failure cases go through refused, which expects code 500 and
 * an exact message. The nested class starts a local HTTP server and registers it as af-task, and
 * the same import posted there is expected to come back as a submitted task.
 */
package com.af.v4.system.runtime.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class CrudControllerTest {
    /**
     * Header row of the sheet; ExcelService finds each configured title by exact match in this
     * row, so dropping a title gives the missing-column error checked below.
     */
    static final String HEADER = "姓名,生日,电话";
    /**
     * Posted as userData; its org, department and user fields end up in every imported row, as the
     * t_user check below shows.
     */
    static final String USER = "{\"orgId\":\"1\",\"orgName\":\"总部\",\"depId\":\"2\",\"depName\":\"营业厅\","
            + "\"currUserId\":\"7\",\"currUserName\":\"张三\"}";
    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Builds a one-sheet workbook where each argument is one row; every cell is written as a
     * string, so dates arrive as text, not as date cells.
     */
    byte[] xlsx(String... rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            var sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // The limit of -1 keeps empty cells: ",1990-01-02,2" gives three cells with the
                // first one empty, which the empty-name case relies on.
                String[] cells = rows[r].split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Takes the MockMvc as an argument so the nested class can pass its own instance, which
     * belongs to the context that has the af-task property.
     */
    ResultActions post(MockMvc mvc, String config, byte[] file, String user) throws Exception {
        return mvc.perform(multipart("/crud/importDataByExcel")
                .file(new MockMultipartFile("file", "users.xlsx", null, file))
                .param("queryParamsName", config).param("userData", user));
    }

    void refused(String config, String msg, String... rows) throws Exception {
        post(mvc, config, xlsx(rows), USER).andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value(msg));
    }

    /**
     * Runs before each test, including the nested ones, so the exact row lists and the zero count
     * see only that test's inserts.
     */
    @BeforeEach
    void clean() {
        jdbc.update("delete from t_user");
    }

    @Test
    void importsRowsIntoTable(CapturedOutput output) throws Exception {
        post(mvc, "user", xlsx(HEADER, "李四,1990-01-02,13800000001", "王五,1985-12-31,13800000002"), USER)
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.msg").value("导入数据成功"))
                .andExpect(jsonPath("$.data.successLen").value(2));
        // Rows are ordered by id, so they follow the sheet order; the phone column is stored
        // inside f_info as JSON, and the last six fields come from USER.
        assertThat(jdbc.queryForList("select concat_ws('|', f_name, f_birthday, f_info, f_orgid, f_orgname, f_depid,"
                + " f_depname, f_operatorid, f_operator) from t_user order by id", String.class)).containsExactly(
                "李四|1990-01-02|{\"phone\":\"13800000001\"}|1|总部|2|营业厅|7|张三",
                "王五|1985-12-31|{\"phone\":\"13800000002\"}|1|总部|2|营业厅|7|张三");
        // Same shape LogAspect writes: the title, the business type in brackets, then the msg of
        // the returned answer.
        assertThat(output).contains("操作日志: 通过excel导入数据 [IMPORT] 导入数据成功");
        // An empty userData is still accepted.
        post(mvc, "user", xlsx(HEADER, "赵六,1990-01-02,1"), "").andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void refusesBadImports() throws Exception {
        refused("noTemplate", "导入失败，没有配置导入列", HEADER, "李四,1990-01-02,1");
        // Month 13 and day 45 make the birthday invalid; the message counts data rows from 1, not
        // counting the header.
        refused("user", "第1行[生日]列;数据有误!", HEADER, "李四,2024-13-45,1");
        refused("user", "导入文件缺少列[电话]", "姓名,生日", "李四,1990-01-02");
        refused("nothing", "导入数据失败", HEADER, "李四,1990-01-02,1");
    }

    @Test
    void runsLogicSlots(CapturedOutput output) throws Exception {
        post(mvc, "userSlots", xlsx(HEADER, "李四,1990-01-02,1", "王五,1985-12-31,2"), USER)
                .andExpect(jsonPath("$.msg").value("导入数据成功")).andExpect(jsonPath("$.data.count").value(2))
                .andExpect(jsonPath("$.data.first").value("李四"));
        assertThat(output).contains("afterUsers: imported 2 rows for 张三");
        // The userSlots config hands the rows to logic, so nothing is inserted even though the
        // import reports success.
        assertThat(jdbc.queryForObject("select count(*) from t_user", Integer.class)).isZero();
    }

    @Test
    void refusesThroughLogicSlots() throws Exception {
        // The second data row keeps its date and phone, so ExcelService does not drop it as blank,
        // and the empty name reaches the check.
        refused("userSlots", "第2行姓名为空", HEADER, "李四,1990-01-02,1", ",1990-01-02,2");
        // LogicService turns any exception or AssertionError from a script into a LogicException
        // with the same message, which is returned as msg.
        refused("userFailing", "库存不足", "姓名", "李四");
        refused("userMissing", "业务逻辑[nowhere]不存在", "姓名", "李四");
    }

    @Nested
    class WithAfTask {
        /**
         * One-element array so the static server handler can hand the last posted task body to the
         * test.
         */
        static final JSONObject[] TASK = new JSONObject[1];
        @Autowired
        MockMvc mvc;

        @DynamicPropertySource
        static void registerAfTask(DynamicPropertyRegistry registry) throws IOException {
            // Port 0 lets the system pick a free port; the real port is read back when the
            // property is registered.
            HttpServer afTask = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            afTask.createContext("/logic/taskSend", exchange -> {
                TASK[0] = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                // The declared length of 10 is the byte count of {"id": 41}.
                exchange.sendResponseHeaders(200, 10);
                exchange.getResponseBody().write("{\"id\": 41}".getBytes());
                exchange.close();
            });
            afTask.start();
            // NacosService treats a service as registered when af.registry.<name> exists, and
            // LogicService.remoteRun posts to that URL plus /logic/<name>, which reaches the
            // taskSend context.
            registry.add("af.registry.af-task", () -> "http://127.0.0.1:" + afTask.getAddress().getPort());
        }

        @Test
        void sendsImportAsTask() throws Exception {
            byte[] file = xlsx(HEADER, "李四,1990-01-02,1");
            post(mvc, "userSlots", file, USER).andExpect(jsonPath("$.msg").value("提交任务成功"))
                    .andExpect(jsonPath("$.data.id").value(41));
            assertThat(TASK[0].getString("f_task_type")).isEqualTo("batchLogic");
            assertThat(TASK[0].getString("f_service_name")).isEqualTo("af-system");
            // The task points to a saved copy of the upload, and its bytes must equal the posted
            // workbook.
            assertThat(Files.readAllBytes(Path.of(TASK[0].getJSONObject("f_tag2").getString("excelPath"))))
                    .isEqualTo(file);
            // This server answers 41 for every request, so the repeat with an empty userData gets
            // the same id.
            post(mvc, "userSlots", file, "").andExpect(jsonPath("$.data.id").value(41));
        }
    }
}
