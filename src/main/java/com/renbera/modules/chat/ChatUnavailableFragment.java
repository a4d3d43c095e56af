/*
 * Chooses the header and body message shown when chat cannot be opened, based on the user profile
 * held by the application object. A missing profile or a missing end-user id gives the no-profile
 * message. A profile whose phone is not verified gives the not-verified message. Any other profile
 * gives the generic unavailable message.
 */
package com.renbera.modules.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.api.model.EndUser;

public class ChatUnavailableFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_unavailable_fragment, container, false);

        TextView chatUnavailableHeader = (TextView)view.findViewById(R.id.chat_unavailable_header);
        TextView chatUnavailableText = (TextView)view.findViewById(R.id.chat_unavailable_text);

        EndUser user = ((ApplicationHandler)getActivity().getApplication()).getProfile();
        // The null check on the profile runs first, so the id and verification calls are only made
        // on a non-null profile.
        if(user == null || user.getEndUserId() == null){
            chatUnavailableHeader.setText(R.string.chat_no_profile_header);
            chatUnavailableText.setText(R.string.chat_no_profile_text);
        }else{
            // Reached only when a profile and its end-user id both exist.
            if(!user.isPhoneVerified()){
                chatUnavailableHeader.setText(R.string.chat_not_verified_header);
                chatUnavailableText.setText(R.string.chat_not_verified_text);
            }else{
                chatUnavailableHeader.setText(R.string.chat_unavailable_header);
                chatUnavailableText.setText(R.string.chat_unavailable_text);
            }
        }

        return view;
    }
}
