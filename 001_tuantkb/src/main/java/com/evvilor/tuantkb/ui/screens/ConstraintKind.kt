/*
 * Defines the catalogue of timetable constraint kinds. Each kind is tied to one ConstraintTarget
 * and carries a Vietnamese title and subtitle for display. Entries are declared in blocks by
 * target, so the order of values() and each ordinal keep teacher, subject, class, group and room
 * kinds together. Reordering or inserting entries shifts ordinals.
 */
package com.evvilor.tuantkb.ui.screens

/**
 * The target says which entity type a kind constrains. A kind's target can be compared with
 * ConstraintTarget values to pick the kinds for one target.
 */
enum class ConstraintKind(
    val target: ConstraintTarget,
    val title: String,
    val subtitle: String,
) {
    TEACHER_UNAVAILABLE(ConstraintTarget.TEACHER, "Thời gian không dạy", "Các tiết chắc chắn không thể bố trí"),
    TEACHER_MAX_PERIODS(ConstraintTarget.TEACHER, "Tối đa tiết / buổi", "Khống chế tải dạy trong một ca"),
    TEACHER_MAX_DAYS(ConstraintTarget.TEACHER, "Số ngày dạy / tuần", "Dồn lịch theo số ngày phải đến trường"),
    TEACHER_MAX_SESSIONS(ConstraintTarget.TEACHER, "Số buổi dạy / tuần", "Giới hạn tổng số ca dạy trong tuần"),
    TEACHER_MORNING_LIMIT(ConstraintTarget.TEACHER, "Số buổi sáng / tuần", "Giới hạn riêng số ca sáng"),
    TEACHER_AFTERNOON_LIMIT(ConstraintTarget.TEACHER, "Số buổi chiều / tuần", "Giới hạn riêng số ca chiều"),
    TEACHER_ONE_SESSION_DAY(ConstraintTarget.TEACHER, "Chỉ dạy 1 ca / ngày", "Không vừa dạy sáng vừa dạy chiều"),
    /**
     * This kind's subtitle describes a preference for grouping lessons, not a hard limit.
     */
    TEACHER_CONCENTRATED(ConstraintTarget.TEACHER, "Ưu tiên dạy tập trung", "Ưu tiên gom lịch để giảm ngày/buổi phải đến trường"),

    SUBJECT_SESSION(ConstraintTarget.SUBJECT, "Buổi học theo lớp", "Sáng, chiều hoặc linh hoạt theo từng lớp"),
    SUBJECT_MAX_PERIODS(ConstraintTarget.SUBJECT, "Tối đa tiết / buổi", "Không dồn quá nhiều tiết cùng môn trong một ca"),
    SUBJECT_BLOCK(ConstraintTarget.SUBJECT, "Tiết đôi / tiết liền", "Khai báo block 2–3 tiết trực quan"),
    SUBJECT_ALTERNATE_DAYS(ConstraintTarget.SUBJECT, "Học cách ngày", "Không xếp môn vào hai ngày liên tiếp"),
    SUBJECT_UNAVAILABLE(ConstraintTarget.SUBJECT, "Thời gian không xếp môn", "Cấm riêng môn nhưng lớp vẫn học môn khác"),
    /**
     * The subtitle describes one teacher teaching the same subject to several classes at once.
     */
    SUBJECT_COMBINED(ConstraintTarget.SUBJECT, "Môn học ghép", "Một GV dạy cùng môn cho nhiều lớp cùng lúc"),

    CLASS_UNAVAILABLE(ConstraintTarget.CLASS, "Thời gian lớp không học", "Ngày/tiết lớp chắc chắn nghỉ"),
    /**
     * The subtitle points to fixed periods already locked in step 4.
     */
    CLASS_FIXED(ConstraintTarget.CLASS, "Tiết đã khóa", "Xem các tiết cố định đã chốt ở bước 4"),
    CLASS_SHIFT_SPLIT(ConstraintTarget.CLASS, "Chia ca theo nhóm lớp", "Môn lệch ca theo từng cơ sở, lớp hoặc khối"),

    /**
     * GROUP is the only target with a single kind.
     */
    SUBJECT_GROUP_LIMITS(ConstraintTarget.GROUP, "Giới hạn nhóm môn", "Cân bằng tổng tiết và số môn nặng trong một buổi"),

    ROOM_UNAVAILABLE(ConstraintTarget.ROOM, "Thời gian phòng chức năng không dùng", "Phòng chức năng bận, bảo trì hoặc không sử dụng được")
}
