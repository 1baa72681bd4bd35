/*
 * Immutable first-aid topic record; isBookmarked defaults to false unless the constructor call
 * sets it.
 */
package com.example.manual

data class FirstAidTopic(
    val id: String,
    val title: String,
    val category: FirstAidCategory,
    val urgencyLevel: UrgencyLevel,
    val description: String,
    val steps: List<String>,
    val warnings: List<String>,
    val wilderness_tips: List<String>,
    val isBookmarked: Boolean = false
)
