package com.peldavik.android.ui.view;

import java.util.List;

import us.calnerio.model.Company;

/**
 * What CompanyListPresenterImpl asks of the company list.
 */
public interface CompanyListView {
    void showCompanyList(List<Company> companies);

    void showLoadingDialog(String message);
}
