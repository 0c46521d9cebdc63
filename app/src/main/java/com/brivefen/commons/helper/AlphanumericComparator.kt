/*
 * Compares strings by walking both with separate indices, so digit runs of different lengths stay
 * aligned.
 */
package com.brivefen.commons.helper

/**
 * Natural order: runs of digits compare by their value, so "a2" comes before "a10".
 */
class AlphanumericComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        var i = 0
        var j = 0
        while (i < first.length && j < second.length) {
            if (first[i].isDigit() && second[j].isDigit()) {
                val startI = i
                val startJ = j
                while (i < first.length && first[i].isDigit()) i++
                while (j < second.length && second[j].isDigit()) j++
                val numberI = first.substring(startI, i).trimStart('0')
                val numberJ = second.substring(startJ, j).trimStart('0')
                // With zeros gone, the longer digit run is the larger number, so "10" beats "9" on
                // length before any digit is compared.
                if (numberI.length != numberJ.length) return numberI.length - numberJ.length
                val result = numberI.compareTo(numberJ)
                if (result != 0) return result
            } else {
                if (first[i] != second[j]) return first[i] - second[j]
                i++
                j++
            }
        }
        // When one string runs out first, the one with characters left sorts after it.
        return (first.length - i) - (second.length - j)
    }
}
