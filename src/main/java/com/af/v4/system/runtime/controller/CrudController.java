/*
 * Imports spreadsheet rows through a single POST endpoint, driven by a configuration looked up by
 * name. If the config's apiSlot names an import logic and the "af-task" service is registered, the
 * file is stored and a batch task is sent for remote processing. Otherwise the sheet is parsed by
 * the configured titles, and each row becomes a JSON entity with dotted columns merged into
 * JSON-string fields and date columns checked. Valid rows then pass through optional before, main
 * and after logic hooks, or are saved table by table with operator fields taken from user data.
 * Errors come back as failure results rather than being thrown.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.service.NacosService;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.file.service.FileService;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.date.DateTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/*
 * 功能描述： Crud增删改查功能。
 */
@RestController
@RequestMapping("/crud")
public class CrudController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrudController.class);
    private final EntityService entityService;
    private final LogicService logicService;
    private final LiuLiConfigService liuLiConfigService;
    private final IExcelServiceProxy excelService;
    private final NacosService nacosService;
    private final ApplicationService applicationService;
    private final FileService fileService;

    /**
     * All seven collaborators arrive through this constructor; the endpoint below uses every one
     * of them.
     */
    public CrudController(EntityService entityService, LogicService logicService,
            LiuLiConfigService liuLiConfigService, IExcelServiceProxy excelService, NacosService nacosService,
            ApplicationService applicationService, FileService fileService) {
        this.entityService = entityService;
        this.logicService = logicService;
        this.liuLiConfigService = liuLiConfigService;
        this.excelService = excelService;
        this.nacosService = nacosService;
        this.applicationService = applicationService;
        this.fileService = fileService;
    }

    /**
     * userData and otherParams are optional JSON strings, and queryParamsName selects the import
     * configuration.
     */
    @Log(title = "通过excel导入数据", businessType = BusinessType.IMPORT)
    @PostMapping(value = "/importDataByExcel", produces = "application/json")
    public R<Object> importDataByExcel(@RequestParam("file") MultipartFile file,
            @RequestParam("queryParamsName") String queryParamsName,
            @RequestParam(value = "userData", required = false) String userDataString,
            @RequestParam(value = "otherParams", required = false) String otherParamsString) {
        try {
            JSONObject config = liuLiConfigService.get(queryParamsName, true);
            JSONObject resultObj = new JSONObject();
            // apiSlot may be absent, so every later hook check tests it for null first.
            JSONObject apiSlot = config.optJSONObject("apiSlot");
            JSONObject userData = new JSONObject();
            // Malformed userData is only logged and stays an empty object, so currUserName falls
            // back to "" and currUserId to null.
            if (userDataString != null && !userDataString.isEmpty()) {
                try {
                    userData = new JSONObject(userDataString);
                } catch (JSONException ignored) {
                    LOGGER.warn("操作人信息解析错误。");
                }
            }
            JSONObject otherParams = new JSONObject();
            if (otherParamsString != null && !otherParamsString.isEmpty()) {
                try {
                    otherParams = new JSONObject(otherParamsString);
                } catch (JSONException ignored) {
                    LOGGER.warn("otherParams 解析错误。");
                }
            }
            /**************************************
             * 如果存在异步逻辑处理则异步处理（导入）
             *****************************************/
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic")
                    && nacosService.isServiceRegistered("af-task")) {
                // 服务端将文件保存一下
                var fileUploadResult = fileService.uploadFile(file, "server",
                        userData.optString("currUserName", ""), "file", null);
                // The upload result data is cast to a Map; if f_realpath is missing,
                // String.valueOf yields the text "null" as the path.
                var uploadData = fileUploadResult.getData();
                String excelPath = String.valueOf(((Map<?, ?>) uploadData).get("f_realpath"));
                JSONObject params = new JSONObject();
                // These fields describe a batch task; config, user data and otherParams travel
                // serialized in f_param so the remote side can rebuild the same import.
                params.put("f_task_type", "batchLogic");
                params.put("f_user_id", userData.opt("currUserId"));
                params.put("f_tag1", "asyncImport"); // 异步导入标志
                // f_param, 放入 config 配置及用户信息、其他参数
                params.put("f_param", new JSONObject().put("config", config).put("userData", userData)
                        .put("otherParams", otherParams).toString());
                // f_tag3,通知消息时传递用户信息
                params.put("f_tag3", userData);
                // f_tag2,异步导入的excel
                params.put("f_tag2", new JSONObject().put("excelPath", excelPath));
                // f_tag5,执行后的操作逻辑路径
                params.put("f_tag5", "importAfter");
                params.put("f_business_type", "import");
                params.put("f_service_name", applicationService.getApplicationName());
                params.put("f_task_name", "导入-" + DateTools.getNow2());
                // The remote task send result is returned at once, so no parsing or validation
                // happens in this request on the async path.
                JSONObject res = logicService.remoteRun("af-task", "taskSend", params);
                return R.ok(res.toMap(), "提交任务成功");
            }

            /**************************************
             * 验证导入列 >>>>>>>>> 解析导入excel文件，成为json对象
             *****************************************/
            JSONArray excelImportTemplate = config.optJSONArray("excelImportTemplate");
            // Without import columns nothing can be mapped, so the request fails before the file
            // is read.
            if (excelImportTemplate == null || excelImportTemplate.isEmpty()) {
                return R.fail("导入失败，没有配置导入列");
            }
            // Each template item's titles and columns are appended in order, so index i in a
            // parsed row lines up with title i and column i.
            JSONArray titles = new JSONArray();
            JSONArray columns = new JSONArray();
            excelImportTemplate.forEach(item -> {
                JSONObject itemObj = (JSONObject) item;
                titles.putAll(itemObj.get("title"));
                columns.putAll(itemObj.get("column"));
            });
            // Each parsed row is a map from column index to cell text, matched by the titles.
            List<Map<Integer, String>> dataList = excelService.importExcel(file.getInputStream(), titles);
            // successLen counts parsed rows before validation and is lost if a hook result later
            // replaces resultObj.
            resultObj.put("successLen", dataList.size());
            JSONObject slotTypeJSON = new JSONObject();
            // 记录各列的 slotType，用于后续类型校验
            Optional.ofNullable(config.optJSONArray("columnJson")).ifPresent(arr -> {
                // Each column's slotType is keyed by a substring of dataIndex, computed around its
                // first underscore; a missing slotType defaults to "ellipsis", which is never
                // checked.
                arr.forEach(element -> {
                    JSONObject item = (JSONObject) element;
                    slotTypeJSON.put(
                            CommonTools.substringAroundFirst(item.getString("dataIndex"), "_",
                                    true, true),
                            item.optString("slotType", "ellipsis"));
                });
            });
            StringBuilder fieldTypeValidationErrorMessage = new StringBuilder();
            /**
             * dataList：按照行将excel解析为Map， 但是需要进行数据的校验，所以需要转换为一个包含实体的jsonArray，
             * 另外需要判断是否时json字段。columns中带有“.”号代表是json字段的。
             */
            JSONArray datas = new JSONArray();
            // d is the zero-based data-row index and is reported to users as d + 1.
            for (int d = 0; d < dataList.size(); d++) {
                Map<Integer, String> data = dataList.get(d);
                JSONObject entity = new JSONObject();
                // 临时用来存储json属性的列
                JSONObject realJSONColumns = new JSONObject();
                for (int i = 0; i < columns.length(); i++) {
                    String key = columns.getString(i);
                    // 是jsonColumn的列.例如：f_a.f_b，
                    // 目前的实现逻辑需要是，按照字段作为key的方式。将jsonColmn数据进行合并。
                    if (key.contains(".")) {
                        // For "f_a.f_b", the cell is stored as f_b inside an object collected
                        // under f_a; only the first two segments are used.
                        String[] keys = key.split("\\.");
                        String realColumnName = keys[0];
                        String childColumnName = keys[1];
                        if (!realJSONColumns.has(realColumnName)) {
                            realJSONColumns.put(realColumnName, new JSONObject());
                        }
                        // A missing cell gives null, which org.json's put treats as removing the
                        // key.
                        realJSONColumns.getJSONObject(realColumnName).put(childColumnName, data.get(i));
                    } else {
                        String value = data.get(i);
                        entity.put(columns.getString(i), value);
                        // Only plain (non-dotted) columns are type-checked.
                        String slotType = slotTypeJSON.optString(key, "ellipsis");
                        // 根据slotType进行校验
                        switch (slotType) {
                            case "date", "dateTime" -> {
                                // Errors are accumulated instead of returned early, so every bad
                                // cell is listed; e.g. d = 1 with title "Birth" appends
                                // "第2行[Birth]列;".
                                if (!DateTools.isValidDateTime(value)) {
                                    // 例如：第2行[标题]列;
                                    String errMessage = "第%d行[%s]列;"
                                            .formatted(d + 1, titles.opt(i));
                                    fieldTypeValidationErrorMessage.append(errMessage);
                                }
                            }
                            default -> {
                            }
                        }
                    }
                }
                // 将合并处理后的json列，加入entity。
                for (String key : realJSONColumns.keySet()) {
                    // The merged object is stored as a JSON string and overwrites any plain column
                    // of the same name.
                    entity.put(key, realJSONColumns.getJSONObject(key).toString());
                }
                datas.put(entity);
            }
            // Any type error aborts the import before hooks run or any row is saved.
            if (!fieldTypeValidationErrorMessage.isEmpty()) {
                LOGGER.error("导入数据失败: {}", fieldTypeValidationErrorMessage);
                return R.fail(fieldTypeValidationErrorMessage + "数据有误!");
            }

            /**************************************
             * 验证完成后的excel转json结构后的数据，进行校验及入库处理。
             *****************************************/
            JSONObject slotData = new JSONObject();
            // slotData stays empty when apiSlot is empty, so every hook receives the same config,
            // rows, user data and otherParams.
            if (apiSlot != null && !apiSlot.isEmpty()) {
                slotData.put("config", config).put("datas", datas).put("userData", userData).put("otherParams",
                        otherParams);
            }

            // 前置逻辑，处理校验。
            if (apiSlot != null && apiSlot.has("excelImportTemplateBefore")) {
                // The before hook's result replaces resultObj, and status "1" marks failure; a
                // missing status makes get throw, which ends in the generic failure response.
                resultObj = new JSONObject(
                        logicService.run(apiSlot.getString("excelImportTemplateBefore"), slotData).toString());
                if (resultObj.get("status").toString().equals("1")) {
                    return R.fail(resultObj.optString("msg", "导入失败，数据校验失败"));
                }
            }

            // A main logic takes over saving entirely, and its result becomes the response data.
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic")) {
                // 存在业务逻辑的话，执行逻辑进行导入
                resultObj = new JSONObject(
                        logicService.run(apiSlot.getString("excelImportTemplateLogic"), slotData).toString());
            } else {
                // 逐表导入。
                Map<String, String> fieldMapping = new HashMap<>();
                // The map pairs each table column with the userData key used to fill it.
                fieldMapping.put("f_orgid", "orgId");
                fieldMapping.put("f_orgname", "orgName");
                fieldMapping.put("f_depid", "depId");
                fieldMapping.put("f_depname", "depName");
                fieldMapping.put("f_operatorid", "currUserId");
                fieldMapping.put("f_operator", "currUserName");

                // 遍历导入表，将每行数据存入该表
                JSONObject finalUserData = userData;
                // Every template entry's tableName receives every row, so two entries save each
                // row into both tables, using the same mutated row object.
                excelImportTemplate.forEach(importTable -> {
                    // datas 是 jsonArray 结构的数据。
                    JSONObject importTableObj = (JSONObject) importTable;
                    String tableName = importTableObj.getString("tableName");
                    LOGGER.info("导入表名：{}", tableName);
                    datas.forEach(rowData -> {
                        try {
                            JSONObject saveData = (JSONObject) rowData;
                            // 如果没有指定数据，则默认填入操作的人员，部门，单位等基础信息
                            for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
                                // Only absent keys are filled, so values from the sheet win; a
                                // null user value leaves the key absent.
                                if (!saveData.has(entry.getKey())) {
                                    saveData.put(entry.getKey(), finalUserData.opt(entry.getValue()));
                                }
                            }
                            // The save runs against the configured data source name, or "master"
                            // if none is set.
                            DynamicDataSource.withDataSource(config.optString("dataSourceName", "master"), () -> {
                                entityService.partialSave(tableName, saveData);
                            });
                        } catch (Exception ex) {
                            // Checked exceptions are wrapped so they escape the lambda; the outer
                            // catch turns them into a failure and stops the remaining rows and
                            // tables.
                            throw new RuntimeException(ex);
                        }
                    });

                });
            }

            // 后置逻辑
            if (apiSlot != null && apiSlot.has("excelImportTemplateAfter")) {
                // The after hook's return value is ignored and does not change the response.
                logicService.run(apiSlot.getString("excelImportTemplateAfter"), slotData);
            }
            return R.ok(resultObj.toMap(), "导入数据成功");
        } catch (LogicException le) {
            // A LogicException's own message reaches the caller, while any other exception yields
            // only a generic message.
            LOGGER.error("导入数据失败：{}", le.getStack());
            return R.fail(le.getMessage());
        } catch (Exception e) {
            LOGGER.error("导入数据失败", e);
            return R.fail("导入数据失败");
        }
    }

}
