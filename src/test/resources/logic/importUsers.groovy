def rows = data.getJSONArray('datas')
[count: rows.length(), first: rows.getJSONObject(0).getString('f_name')]
