package com.jalderia.tornadowatch.car

import androidx.car.app.CarContext
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate

/** CarAppApiLevel 7 introduced MapWithContentTemplate. */
const val CAR_API_MAP_WITH_CONTENT = 7

/**
 * Wraps [content] in a [MapWithContentTemplate] when the hosting Android Auto
 * reports API level 7+; otherwise returns [content] unchanged. Even when
 * wrapped, the actual pixel rendering arrives separately via [MapRenderer].
 */
fun wrapInMap(carContext: CarContext, content: Template): Template {
    // Older hosts get the bare template, and the map surface is then not shown behind it.
    if (carContext.carAppApiLevel >= CAR_API_MAP_WITH_CONTENT) {
        return MapWithContentTemplate.Builder().setContentTemplate(content).build()
    }
    return content
}
