/*
 * Matches posters across list updates by title alone, and counts a matched poster unchanged only
 * when both are equal by ==.
 */
package xyz.fenveza.relaxation.ui.Adapters

import androidx.recyclerview.widget.DiffUtil
import xyz.fenveza.relaxation.entity.Poster

class PosterDiffCallback: DiffUtil.ItemCallback<Poster>() {
    override fun areItemsTheSame(old: Poster, new: Poster): Boolean {
        return old.title == new.title
    }

    override fun areContentsTheSame(old: Poster, new: Poster): Boolean {
        return old == new
    }
}
