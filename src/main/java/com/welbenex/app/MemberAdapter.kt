/*
 * Binds a fixed list of members to RecyclerView rows built with view binding. It fills each row's
 * text from one member and hands that member to the caller's callback when the row is tapped.
 */
package com.welbenex.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welbenex.app.api.Member
import com.welbenex.app.databinding.ItemMemberBinding

class MemberAdapter(
    private val members: List<Member>,
    private val onItemClick: (Member) -> Unit
) : RecyclerView.Adapter<MemberAdapter.ViewHolder>() {
    
    class ViewHolder(val binding: ItemMemberBinding) : RecyclerView.ViewHolder(binding.root)
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMemberBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member = members[position]
        
        holder.binding.apply {
            // Missing name parts become empty strings, so a member with neither shows a single
            // space and one with only a surname gets a leading space.
            memberName.text = "${member.name ?: ""} ${member.surname ?: ""}"
            memberMobile.text = member.mobile ?: "No Mobile"
            memberGender.text = member.gender ?: "N/A"
            // The initial is the uppercased first character of the name; a null or empty name
            // falls back to U.
            memberInitial.text = member.name?.firstOrNull()?.uppercase() ?: "U"
        }
        
        // Handle click
        holder.itemView.setOnClickListener {
            // The listener is replaced on every bind, so a recycled row reports the member it
            // currently shows.
            onItemClick(member)
        }
    }
    
    override fun getItemCount() = members.size
}
