package com.test.airpodspowertool.controller

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.test.airpodspowertool.R

/**
 * Builds a fresh RemoteViews from the layout with no data bound, so each update shows the static
 * layout.
 */
fun updateAppWidget(ctx: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    // Construct the RemoteViews object
    val views = RemoteViews(ctx.packageName, R.layout.air_pods_battery)

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
