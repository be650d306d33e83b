/*
 * Shows the signed-in user's companies in a CompanyListView through the application's event
 * publisher. The constructor registers one subscriber for each company-load event. loadCompanies
 * only asks the User to load, and the list reaches the view later, when the
 * UserCompanyLoadSucceeded handler reads user.getCompanies(). removeEventSubscriber unregisters
 * those subscribers so the publisher stops calling into this presenter and its view.
 */
package com.peldavik.android.ui.presenter;

import android.util.Log;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.view.CompanyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.Company;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserCompanyLoadFailed;
import us.calnerio.model.event.active.UserCompanyLoadRequested;
import us.calnerio.model.event.active.UserCompanyLoadSucceeded;

public class CompanyListPresenterImpl implements CompanyListPresenter {
    private final String TAG = CompanyListPresenterImpl.class.getSimpleName();
    private PeldavikApplication app;
    private User user;
    private CompanyListView companyListView;
    /**
     * Records exactly the subscribers registered by this instance so they can be unregistered
     * later; copy-on-write iteration never throws ConcurrentModificationException.
     */
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<>();
    private final List<ConnectivityStateListener> listeners = new ArrayList<>();
    private List<Company> companies;


    public CompanyListPresenterImpl(PeldavikApplication application,CompanyListView companyListView) {
        this.app = application;
        // The user is looked up once here, so this presenter keeps working with whichever user was
        // signed in at construction.
        this.user = app.getSignedInUser();
        this.companyListView = companyListView;
        setupEventSubscribers();
    }

    @Override
    public void loadCompanies() {
        Log.d(TAG,"loadCompanyListPresenter: executed!");
        // Nothing is returned; the outcome reaches the view only through the subscribers set up in
        // the constructor.
        user.loadCompanies();
    }

    @Override
    public void selectCompanies(int companiesId) {

    }

    public void setupEventSubscribers(){
        addEventSubscriber(new EventSubscriber<UserCompanyLoadFailed>() {
            @Override
            public void handleEvent(UserCompanyLoadFailed event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
            }
        });

        addEventSubscriber(new EventSubscriber<UserCompanyLoadRequested>() {
            @Override
            public void handleEvent(UserCompanyLoadRequested event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
            }
        });

        addEventSubscriber(new EventSubscriber<UserCompanyLoadSucceeded>() {
            @Override
            public void handleEvent(UserCompanyLoadSucceeded event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                // The list is read from the User when the success event arrives, so the view gets
                // whatever the model holds at that moment.
                companyListView.showCompanyList(user.getCompanies());
            }
        });

    }

    private void addEventSubscriber(EventSubscriber<?> subscriber){
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    @Override
    public void removeEventSubscriber(){
        EventPublisher eventPublisher = app.getEventPublisher();
        for(EventSubscriber subscriber : subscribers){
            eventPublisher.unregisterSubsriber(subscriber);
        }
        // Clearing after unregistering makes a repeated call a no-op and leaves the list empty for
        // a fresh setupEventSubscribers.
        subscribers.clear();
    }
}
