/*
 * Parses a pasted list, one entry per line, into rows holding a name and extracted number strings.
 * A label built from both drives deduplication and the count cap, and baseName turns a row name
 * into a filename stem.
 */
package com.talrito.app.export

/**
 * 批量导出的名单解析：一行一个文件；行里至少含两个数字的数字串抽成变量，其余作名字，
 * 分隔符与多余空白合并成一个空格。按 label 去重留首个。
 */
object BatchPlan {
    const val MAX_NAMES = 200

    // 数字串（含全角数字），中间可带点和短横，如 0474-4、0474.5
    private val NUM = Regex("""\+?[0-9０-９][0-9０-９.\-]*[0-9０-９]|[0-9０-９]""")

    // 分隔符：中英文逗号、顿号、中英文分号、竖线、制表符
    private val SEP = Regex("""[,，、;；|\t]""")

    class Row(val name: String, val numbers: List<String>) {
        val label: String get() = (listOf(name).filter { it.isNotEmpty() } + numbers).joinToString(" ")
    }

    class Rows(val rows: List<Row>, val duplicates: Int, val truncated: Int)

    fun parseRow(line: String): Row {
        val nums = mutableListOf<String>()
        val rest = NUM.replace(line) {
            val s = it.value
            // 至少含 2 个数字才抽成变量，单个数字留在名字里
            if (s.count { c -> c.isDigit() } < 2) s else { nums.add(s); " " }
        }
        // 分隔符换成空格，去首尾空白后连续空白合并
        val name = SEP.replace(rest, " ").trim().replace(Regex("""\s+"""), " ")
        return Row(name, nums)
    }

    // 空行/空白跳过；按 label 去重留首个（换行符 split('\n','\r') 兼容 CR/CRLF 不空行）
    fun parseRows(text: String, max: Int = MAX_NAMES): Rows {
        val byLabel = linkedMapOf<String, Row>()
        var dup = 0
        for (line in text.split('\n', '\r')) {
            if (line.isBlank()) continue
            val r = parseRow(line)
            if (r.label.isEmpty()) continue  // 既没名字也没变量：跳过
            if (byLabel.putIfAbsent(r.label, r) != null) dup++
        }
        val all = byLabel.values.toList()
        // Duplicates are counted over all lines before the cap. With 250 unique labels and max
        // 200, the first 200 are kept and truncated is 50.
        return Rows(all.take(max), dup, (all.size - max).coerceAtLeast(0))
    }

    // 行名 → 文件名主干：模板截 30 字 + 下划线 + 行名（非法字符与空格换下划线，截 24 字）
    fun baseName(template: String, name: String): String {
        val safe = name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").replace(' ', '_').take(24)
        return "${template.take(30)}_$safe"
    }
}
