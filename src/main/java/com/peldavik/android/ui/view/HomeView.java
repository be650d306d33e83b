package com.peldavik.android.ui.view;

/**
 * What HomePresenterImpl asks of the home screen.
 */
public interface HomeView {
    void showCompanyList(String companyAvatarUrl, String companyName, int totalCompany, int countNotif);

    void setUserManagementIcon(Boolean statusPendingApproval);

    void setInitialCompanyId(int companyId);
}
