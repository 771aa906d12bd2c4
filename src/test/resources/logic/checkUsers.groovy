def rows = data.getJSONArray('datas')
def bad = (0..<rows.length()).find { !rows.getJSONObject(it).optString('f_name') }
bad == null ? [status: 0] : [status: 1, msg: "第${bad + 1}行姓名为空"]
