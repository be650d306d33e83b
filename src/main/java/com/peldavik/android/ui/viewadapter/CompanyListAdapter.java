/*
 * Shows companies in a RecyclerView. Each row has a name, a mention-count label, an avatar, and an
 * activation label shown only for the company whose id matches the one read from preferences at
 * construction. onCreateViewHolder inflates a row and caches its views in CompanyItemViewHolder,
 * and onBindViewHolder fills them from the company at that position. The list can be swapped
 * through updateCompany and read back by index.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.ui.utils.RecyclerViewItemClickListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import us.calnerio.model.Company;

public class CompanyListAdapter extends RecyclerView.Adapter<CompanyListAdapter.CompanyItemViewHolder>{
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = CompanyListAdapter.class.getSimpleName();
    private List<Company> companies;
    private Context context;
    private int activatedCompanyId;
    private SharedPreferences sharedPreferences;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public CompanyListAdapter(Context context, List<Company> companies, SharedPreferences sharedPreferences){
        this.companies = companies;
        this.context = context;
        // The activated id is read once from the "company_id" preference, defaulting to 1; later
        // changes to the preference are not seen by this adapter.
        this.activatedCompanyId = sharedPreferences.getInt("company_id", 1);
    }

    @Override
    public CompanyItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.company_list_item, parent, false);

        return new CompanyItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CompanyItemViewHolder holder, int position) {
        Company currentCompany = companies.get(position);

        String companyName = currentCompany.getCompanyContent().getName();
        int companyUnreadComments = currentCompany.getCompanyContent().getCountNotif();

        holder.textViewCompanyName.setText(companyName);
        // The label follows the count: 0 gives "No Unread Mention", 1 gives "1 Mention" and 5
        // gives "5 Mentions".
        if(companyUnreadComments == 0){
            holder.textViewCountNotif.setText("No Unread Mention");
        }else if(companyUnreadComments == 1){
            holder.textViewCountNotif.setText("1 Mention");
        }else{
            holder.textViewCountNotif.setText(companyUnreadComments+" Mentions");
        }

        // Set to visible or gone on every bind, because a recycled holder may still carry another
        // company's state.
        if(currentCompany.getCompanyContent().getId() == activatedCompanyId) {
            holder.textViewActivationStatus.setVisibility(View.VISIBLE);
        } else {
            holder.textViewActivationStatus.setVisibility(View.GONE);
        }

        String avatarUrl = currentCompany.getCompanyContent().getAvatarUrl();
        // Picasso rejects an empty path but treats null as no image, so an empty URL falls back to
        // the placeholder.
        if(avatarUrl.isEmpty()){
            avatarUrl = null;
        }

        Picasso.with(context).load(avatarUrl).placeholder(R.drawable.company_avatar_default).error(R.drawable.company_avatar_default).into(holder.imageViewAvatar);
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    public static class CompanyItemViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewCompanyName;
        public TextView textViewCountNotif;
        public TextView textViewActivationStatus;
        public CircleImageView imageViewAvatar;

        public CompanyItemViewHolder(View v) {
            super(v);

            textViewCompanyName = (TextView) v.findViewById(R.id.tvName);
            textViewCountNotif = (TextView) v.findViewById(R.id.tvCountNotif);
            textViewActivationStatus = (TextView) v.findViewById(R.id.tvActivationStatus);
            // Hidden at creation; onBindViewHolder shows it only for the activated company.
            textViewActivationStatus.setVisibility(View.GONE);
            imageViewAvatar = (CircleImageView) v.findViewById(R.id.avatar);
        }
    }

    /**
     * Indexes into the current list; an out-of-range index throws from List.get.
     */
    public Company getSelectedCompany(int index){
        return companies.get(index);
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; the caller must notify
     * before the rows change.
     */
    public void updateCompany(List<Company> companies){
        this.companies = companies;
    }
}
