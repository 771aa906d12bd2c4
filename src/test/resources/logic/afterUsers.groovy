println "afterUsers: imported ${data.getJSONArray('datas').length()} rows for ${data.getJSONObject('userData').optString('currUserName')}"
