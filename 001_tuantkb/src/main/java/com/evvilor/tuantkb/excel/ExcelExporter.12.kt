package com.evvilor.tuantkb.excel

import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFFont
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {
    // Named cell formats of one workbook, all in Times New Roman.
    private class Styles(private val workbook: XSSFWorkbook) {
        /**
         * Every property creates its style when Styles is constructed, so one Styles instance adds
         * the whole set to its workbook at once. Cell styles belong to the workbook that made
         * them, so these must not be applied to cells of another workbook.
         */
        val schoolInfoBold = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(11, true))
        }
        val schoolInfo = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val scheduleTitle = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(24, true))
        }
        val scheduleSessionTitle = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(14, true))
        }
        val scheduleDate = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val scheduleHeader = workbook.createCellStyle().mediumHeaderBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(font(10, true))
        }
        val sessionHeader = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(9, true))
        }
        val scheduleBody = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(font(9))
        }
        /**
         * thinBorder runs before apply, so this MEDIUM bottom replaces its THIN one. Calling
         * thinBorder after the block would reset the bottom edge to THIN. The same holds for
         * periodEnd and dayBlankEnd.
         */
        val scheduleBodyEnd = workbook.createCellStyle().thinBorder().apply {
            borderBottom = BorderStyle.MEDIUM
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(font(9))
        }
        val period = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(9))
        }
        val periodEnd = workbook.createCellStyle().thinBorder().apply {
            borderBottom = BorderStyle.MEDIUM
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(9))
        }
        /**
         * Only borders are set here, so cells with this style keep the workbook's default font and
         * alignment.
         */
        val dayBlank = workbook.createCellStyle().thinBorder()
        val dayBlankEnd = workbook.createCellStyle().thinBorder().apply {
            borderBottom = BorderStyle.MEDIUM
        }
        /**
         * Medium on three sides and thin on the right. This cell is framed more heavily than the
         * thin-bordered cells around it.
         */
        val dayNumber = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            borderTop = BorderStyle.MEDIUM
            borderBottom = BorderStyle.MEDIUM
            borderLeft = BorderStyle.MEDIUM
            borderRight = BorderStyle.THIN
            setFont(font(24, true))
        }
        val summaryLabel = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val summaryValue = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10))
        }
        val tableHeader = workbook.createCellStyle().mediumHeaderBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val tableBody = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10))
        }
        val tableCenter = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10))
        }

        /**
         * Every call adds a new font to the workbook, even for the same size and weight. Each
         * style here therefore owns a separate font, and changing one font affects no other style.
         */
        private fun font(size: Int, bold: Boolean = false): XSSFFont {
            return workbook.createFont().apply {
                fontName = "Times New Roman"
                // Point sizes must fit in a Short. The sizes used here run from 9 to 24.
                fontHeightInPoints = size.toShort()
                this.bold = bold
            }
        }

        /**
         * Returns the same style so the call can chain into apply.
         */
        private fun XSSFCellStyle.thinBorder(): XSSFCellStyle {
            borderTop = BorderStyle.THIN
            borderBottom = BorderStyle.THIN
            borderLeft = BorderStyle.THIN
            borderRight = BorderStyle.THIN
            return this
        }

        // Medium top and bottom, thin left and right.
        private fun XSSFCellStyle.mediumHeaderBorder(): XSSFCellStyle {
            borderTop = BorderStyle.MEDIUM
            borderBottom = BorderStyle.MEDIUM
            borderLeft = BorderStyle.THIN
            borderRight = BorderStyle.THIN
            return this
        }
    }

}
