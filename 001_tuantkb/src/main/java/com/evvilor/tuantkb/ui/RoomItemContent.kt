package com.evvilor.tuantkb.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.evvilor.tuantkb.domain.Room

private class RoomItemContent(
    private val items: List<Room>,
    private val selectedRoomId: String?,
    private val onRoomSelected: (String) -> Unit,
    private val rooms: List<Room>
) : @Composable (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedParam: Int
    ) {
        // Bits 1-2 say whether scope changed and bits 4-5 whether index changed. Pairs still unset
        // are filled in by asking the composer.
        @Suppress("NAME_SHADOWING") var changed = changedParam
        if (changed and 0b0110 == 0) changed = changed or
            if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0) changed = changed or
            if (composer.changed(index)) 0b00100000 else 0b00010000
        // The body is skipped only when the flags show scope and index unchanged and the composer
        // allows skipping. This return comes before traceEventStart, so tracing stays paired.
        if (changed and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            802480018,
            changed,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
        val room = items[index]
        val selected = room.id == selectedRoomId
        // Keyed so the row keeps the same callback objects until the room or the callback changes.
        val onSelect = remember(onRoomSelected, room) { RoomSelect(onRoomSelected, room) }
        val onStep = remember(rooms, room, onRoomSelected) {
            RoomStep(rooms, room, onRoomSelected)
        }
        // fullName is null when the name equals the code, not a copy of it.
        ScheduleEntityRow(
            name = room.code,
            fullName = room.name.takeIf { it != room.code },
            selected = selected,
            onSelect = onSelect,
            onStep = onStep
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
