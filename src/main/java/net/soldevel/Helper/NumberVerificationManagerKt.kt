@file:JvmName("NumberVerificationManagerKt")

package net.soldevel.Helper

/**
 * This is the number of addends per question. With 2, answers range from 0 to 18.
 */
const val NUMBER_QUANTITY = 2
