/*
 * Lists the optimization run lengths, each pairing a display label and description with a time cap
 * in milliseconds.
 */
package com.evvilor.tuantkb.solver

enum class OptimizationMode(
    val label: String,
    val description: String,
    val maxDurationMillis: Long
) {
    /**
     * 60_000 ms is one minute; the deep modes below allow 180_000 and 300_000 ms, which are three
     * and five minutes.
     */
    QUICK(
        label = "Tối ưu nhanh",
        description = "Tự dừng khi các KPI chính đạt yêu cầu hoặc phương án đã ổn định; tối đa 1 phút.",
        maxDurationMillis = 60_000L
    ),
    DEEP_3(
        label = "Tối ưu sâu 3 phút",
        description = "Tìm kiếm sâu hơn và giữ phương án tốt nhất; thời gian tối đa 3 phút.",
        maxDurationMillis = 180_000L
    ),
    DEEP_5(
        label = "Tối ưu sâu 5 phút",
        description = "Dành thêm thời gian cho swap và ejection-chain khó; thời gian tối đa 5 phút.",
        maxDurationMillis = 300_000L
    )
}
