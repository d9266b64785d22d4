package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import com.jalvetor.bizkaianetwork.Model.Ecosystem

/**
 * Ecosystems offered at sign-up: thumbnail, title and description.
 */
class EcosistemasRegistroAdapter(ctx: Context, resource: Int, objects: ArrayList<Ecosystem>) : EcosistemasAdapter(ctx, resource, objects)
