/*
 * Lists the optimization goals offered to the user, each carrying only a display label and
 * description; the enum itself holds no scoring logic.
 */
package com.evvilor.tuantkb.solver

enum class OptimizationProfile(
    val label: String,
    val description: String
) {
    BALANCED(
        label = "Cân bằng toàn trường",
        description = "Cân bằng lịch lớp, lịch giáo viên và độ dồn đầu tuần."
    ),
    FRONT_LOAD(
        label = "Dồn tiết về đầu tuần",
        description = "Lấp các ngày đầu tuần trước, ưu tiên ngày ít tiết nằm về cuối tuần."
    ),
    CLASS_COMPACT(
        label = "Lấp kín TKB lớp",
        description = "Loại tiết trống giữa buổi; nếu phải trống thì đưa xuống cuối buổi và cuối tuần."
    ),
    TEACHER_CONSOLIDATE(
        label = "Gom lịch giáo viên",
        description = "Giảm lỗ tiết và số ngày/buổi giáo viên phải đến trường; đồng thời hạn chế tiết đầu/cuối không cần thiết."
    ),
    /**
     * Its description names a three-step sequence: fill class gaps, then front-load the week, then
     * improve teacher schedules.
     */
    FULL_POWER(
        label = "Tối ưu TKB",
        description = "Một nút tự động: xóa ô trống đầu/giữa của lớp → dồn đầu tuần → tối ưu lịch giáo viên."
    )
}
