/*
 * Drives the home screen header. It tells the signed-in User to load companies or pending-approval
 * status, create a room, or join one by code, and it turns the resulting events into HomeView
 * updates. The company summary (avatar URL, name, company count, mention total) is cached in
 * SharedPreferences on success. When a load is requested, that cache is shown, so the header has
 * values before fresh data arrives. putSharedPreferences must run before any company event is
 * delivered, because both handlers use the stored preferences and the active company id it reads.
 */
package com.peldavik.android.ui.presenter;

import android.content.SharedPreferences;
import android.util.Log;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.view.HomeView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.model.Company;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.RoomCandidate;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserCompanyLoadFailed;
import us.calnerio.model.event.active.UserCompanyLoadRequested;
import us.calnerio.model.event.active.UserCompanyLoadSucceeded;
import us.calnerio.model.event.active.UserStatusPendingApprovalFailed;
import us.calnerio.model.event.active.UserStatusPendingApprovalRequested;
import us.calnerio.model.event.active.UserStatusPendingApprovalSucceeded;

public class HomePresenterImpl implements HomePresenter{

    private final String TAG = HomePresenterImpl.class.getSimpleName();

    private PeldavikApplication app;
    private User user;
    private HomeView homeView;
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<>();
    private SharedPreferences sharedPreferences;
    /**
     * Snapshot of the "company_id" preference taken in putSharedPreferences; it is not reread, so
     * a changed preference counts only after that method runs again.
     */
    private int activatedCompanyId;

    public HomePresenterImpl(PeldavikApplication application, HomeView view) {
        this.app = application;
        this.user = app.getSignedInUser();
        this.homeView = view;
        setupEventSubscribers();
    }

    @Override
    public void addRoom(String roomName,String companyId) {
        user.createRoom(new RoomCandidate(roomName,companyId));
    }

    @Override
    public void joinRoom(String roomJoinCode,String companyId) {
        user.joinRoom(roomJoinCode);
    }

    @Override
    public void loadCompanies() {
        user.loadCompanies();
    }

    @Override
    public void loadStatusPendingApproval() {
        user.loadStatusPendingApproval();
    }

    @Override
    public void putSharedPreferences(SharedPreferences sharedPreferences) {
        // Falls back to company id 1 when no "company_id" has been stored yet.
        this.activatedCompanyId = sharedPreferences.getInt("company_id",1);
        this.sharedPreferences = sharedPreferences;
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
                // Shows the values cached by the last successful load; with nothing stored the
                // avatar is null, the name empty, the company count 1 and the mention count 0.
                String companyAvatarUrl = sharedPreferences.getString("company_avatar_url",null);
                String companyName = sharedPreferences.getString("company_name","");
                int totalCompany = sharedPreferences.getInt("total_company",1);
                int totalMention = sharedPreferences.getInt("total_mention",0);
                homeView.showCompanyList(companyAvatarUrl,companyName,totalCompany,totalMention);
            }
        });

        addEventSubscriber(new EventSubscriber<UserCompanyLoadSucceeded>() {
            @Override
            public void handleEvent(UserCompanyLoadSucceeded event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");

                // These defaults survive when no company matches the active id: empty avatar and
                // name and a company count of 0, while the mention total is still summed over
                // every company.
                String companyAvatarUrl = "";
                String companyName = "";
                int totalCompany = 0;
                int totalMention = 0;

                boolean isThereAnInitialCompanyId = false;

                // Example: companies 3 and 5 with 2 and 4 notifications and activatedCompanyId 5
                // give totalMention 6, the name and avatar of company 5, and totalCompany 2.
                for(Company company : user.getCompanies()){
                    int companyId = company.getCompanyContent().getId();
                    int countNotif = company.getCompanyContent().getCountNotif();
                    totalMention += countNotif;
                    if(companyId == activatedCompanyId){
                        Log.d(TAG,"company id "+activatedCompanyId);
                        isThereAnInitialCompanyId = true;
                        companyAvatarUrl = company.getCompanyContent().getAvatarUrl();
                        companyName = company.getCompanyContent().getName();
                        // The company count is set only inside the matching branch, so it stays 0
                        // when the active id is not in the list.
                        totalCompany = user.getCompanies().size();
                    }
                }

                // Each value gets its own edit and apply, so the four are written as four separate
                // asynchronous commits rather than one.
                sharedPreferences.edit().putString("company_avatar_url",companyAvatarUrl).apply();
                sharedPreferences.edit().putString("company_name",companyName).apply();
                sharedPreferences.edit().putInt("total_company",totalCompany).apply();
                sharedPreferences.edit().putInt("total_mention",totalMention).apply();

                homeView.showCompanyList(companyAvatarUrl,companyName,totalCompany,totalMention);

                // When the stored id matched no company, the view receives the first company's id
                // instead. An empty list throws IndexOutOfBoundsException, which is caught and
                // only logged, so no initial id is set.
                if(!isThereAnInitialCompanyId){
                    try {
                        homeView.setInitialCompanyId(user.getCompanies().get(0).getCompanyContent().getId());
                    }catch (IndexOutOfBoundsException e){
                        Log.e("error",e.toString());
                    }
                }

            }
        });

        addEventSubscriber(new EventSubscriber<UserStatusPendingApprovalFailed>() {
            @Override
            public void handleEvent(UserStatusPendingApprovalFailed event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
            }
        });

        addEventSubscriber(new EventSubscriber<UserStatusPendingApprovalRequested>() {
            @Override
            public void handleEvent(UserStatusPendingApprovalRequested event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
            }
        });

        addEventSubscriber(new EventSubscriber<UserStatusPendingApprovalSucceeded>() {
            @Override
            public void handleEvent(UserStatusPendingApprovalSucceeded event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                // The flag is read from the User when the success event arrives and passed
                // unchanged to the view.
                boolean statusUserPendingApproval = user.getStatusPendingApproval();
                homeView.setUserManagementIcon(statusUserPendingApproval);
            }
        });
    }

    private void addEventSubscriber(EventSubscriber<?> subscriber){
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    @Override
    public void removeEventSubscriber(){
        EventPublisher ep = app.getEventPublisher();
        for(EventSubscriber s : subscribers){
            ep.unregisterSubsriber(s);
        }
        // Clearing after unregistering makes a repeated call a no-op.
        subscribers.clear();
    }

}
