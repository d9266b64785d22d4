package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import com.jalvetor.bizkaianetwork.Model.Ecosystem

/**
 * Ecosystems the user can subscribe to: thumbnail and title.
 */
class EcosistemasOtrosAdapter(ctx: Context, resource: Int, objects: ArrayList<Ecosystem>) : EcosistemasAdapter(ctx, resource, objects)
