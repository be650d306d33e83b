/*
 * Shows the user's companies and records the one picked. onCreate opens a loading dialog and asks
 * a CompanyListPresenterImpl to load companies. The presenter answers through showCompanyList,
 * which keeps the list, installs a CompanyListAdapter on the UI thread and closes the dialog. A
 * tap or long tap looks up the company by position in that kept list, writes its details to the
 * "PeldavikPreferences" shared preferences, and finishes.
 */
package com.peldavik.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.presenter.CompanyListPresenter;
import com.peldavik.android.ui.presenter.CompanyListPresenterImpl;
import com.peldavik.android.ui.utils.RecyclerItemClickListener;
import com.peldavik.android.ui.view.CompanyListView;
import com.peldavik.android.ui.viewadapter.CompanyListAdapter;

import java.util.List;

import us.calnerio.model.Company;
import us.calnerio.model.User;

public class CompanyListActivity extends AppCompatActivity implements CompanyListView {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter companyListAdapter;
    private RecyclerView.LayoutManager companyListLayoutManager;
    private CompanyListPresenter companyListPresenter;
    private PeldavikApplication app;
    private FloatingActionButton fab;

    private String TAG = "CompanyListActivity";

    private User user;

    private SharedPreferences sharedPreferences;

    private List<Company> companies;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);

        setupToolbar();

        // On a new instance the field is still null here, so the dialog always opens before
        // loading starts.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
        recyclerView = (RecyclerView) findViewById(R.id.company_recycler_list);

        app = (PeldavikApplication) getApplication();

        companyListPresenter = new CompanyListPresenterImpl(app, this);
        // Results come back through the CompanyListView callback showCompanyList, not as a return
        // value.
        companyListPresenter.loadCompanies();

        sharedPreferences = getSharedPreferences("PeldavikPreferences", Context.MODE_PRIVATE);
        companyListLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(companyListLayoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes the same list the adapter was given, so the tapped row and the
                // company match.
                Company company = companies.get(position);
                int companyId = company.getCompanyContent().getId();
                String companyAvatarUrl = company.getCompanyContent().getAvatarUrl();
                String companyName = company.getCompanyContent().getName();
                Log.d(TAG, "company id clicked: " + companyId);
                // Each key uses its own edit() and apply(), so these are three separate
                // asynchronous writes; for example, tapping a company with id 42 stores company_id
                // 42 along with its avatar URL and name.
                sharedPreferences.edit().putInt("company_id", companyId).apply();
                sharedPreferences.edit().putString("company_avatar_url", companyAvatarUrl).apply();
                sharedPreferences.edit().putString("company_name", companyName).apply();
                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long tap chooses the company as a tap does, so the avatar and name stored
                // always belong to the stored company_id.
                onItemClick(view, position);
            }
        }));

    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        toolbarTitle.setText("Company List");
        toolbarTitle.setTextSize(20f);
        toolbarSubtitle.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate always sets progressDialog first and nothing shown resets it, so a restart does
        // not open a second dialog here.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        companyListPresenter.removeEventSubscriber();
        // Closes the loading dialog if the screen goes before the companies arrive.
        progressDialog.dismiss();
    }

    @Override
    public void showCompanyList(final List<Company> companies) {
        // Stored on the calling thread before the UI work is posted, so item clicks read this same
        // list.
        this.companies = companies;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new adapter with the shared preferences, replacing any
                // earlier one.
                companyListAdapter = new CompanyListAdapter(CompanyListActivity.this, companies, sharedPreferences);
                companyListAdapter.notifyDataSetChanged();
                recyclerView.setAdapter(companyListAdapter);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void showLoadingDialog(String message) {

    }


}
