/*
 * Checks the project and campus validators on the shared test school and on small copies of it
 * changed in one way each. Only ERROR issues count as blocking, while INFO and warning issues may
 * remain on a valid project.
 */
package com.evvilor.tuantkb.validation

import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.domain.Campus
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectValidatorTest {
    /**
     * Drops INFO and warning issues, so the equality checks below look only at blocking errors.
     */
    private fun errors(issues: List<com.evvilor.tuantkb.domain.ValidationIssue>) = issues.filter { it.severity == IssueSeverity.ERROR }

    @Test
    fun `a feasible project has no error and an overloaded teacher blocks scheduling`() {
        val project = TestProjects.school()
        assertEquals(emptyList<Any>(), errors(ProjectValidator.validate(project)))
        assertTrue(ProjectValidator.canSchedule(project))
        // An has 3 × 4 periods of TOAN; with 2 days × 5 periods only 10 slots exist.
        val overloaded = project.copy(schedule = project.schedule.copy(teachingDays = listOf(2, 3)))
        assertTrue(errors(ProjectValidator.validate(overloaded)).isNotEmpty())
    }

    @Test
    fun `campus validation on a two campus project`() {
        val base = TestProjects.school()
        // Class 7A moves to campus b while the only room, lab, stays at main.
        val twoCampus = base.copy(
            school = base.school.copy(multipleCampuses = true),
            campuses = listOf(Campus("main", "Cơ sở 1"), Campus("b", "Cơ sở 2")),
            classes = base.classes.map { if (it.id == "7A") it.copy(campusId = "b") else it },
            rooms = listOf(Room(id = "lab", code = "LAB", campusId = "main")),
        )
        // Splitting the school across two campuses alone must not raise an error.
        assertEquals(emptyList<Any>(), errors(CampusValidator.validate(twoCampus)))
        // Dung teaches at both campuses: INFO, and the default travel rule applies.
        assertTrue(CampusValidator.validate(twoCampus).any { it.severity == IssueSeverity.INFO && it.detail.startsWith("Dung") })
        // Putting 7A's LY lesson in the lab at main while 7A belongs to campus b yields exactly
        // one error.
        val wrongRoom = twoCampus.copy(assignments = twoCampus.assignments.map { if (it.id == "7A-LY") it.copy(roomId = "lab") else it })
        assertEquals(1, errors(CampusValidator.validate(wrongRoom)).size)
        // The second name differs from the first only by letter case, and the validator must still
        // treat the two as duplicates.
        val duplicateName = twoCampus.copy(campuses = listOf(Campus("main", "Cơ sở 1"), Campus("b", "CƠ SỞ 1")))
        assertTrue(errors(CampusValidator.validate(duplicateName)).isNotEmpty())
    }
}
