/*
 * Declares loading companies, selecting one by id, and removing event subscribers.
 */
package com.peldavik.android.ui.presenter;

public interface CompanyListPresenter {
    void loadCompanies();

    void selectCompanies(int companiesId);

    void removeEventSubscriber();
}
