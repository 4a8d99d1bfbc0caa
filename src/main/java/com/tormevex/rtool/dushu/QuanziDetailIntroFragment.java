/*
 * Shows the circle's remark, read from the DuShuGroup the hosting activity received under the
 * "quanzi" intent extra, in introText, with 暂无 when the remark is null or empty.
 */
package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevex.rtool.R;

public class QuanziDetailIntroFragment extends Fragment{

    private DuShuGroup quanzi;
    private TextView introText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.dushu_quanzi_detail_intro,container,false);

        // The hosting activity's intent must carry a DuShuGroup under "quanzi", since getRemark is
        // called on it right away.
        quanzi = (DuShuGroup) getActivity().getIntent().getSerializableExtra("quanzi");

        introText = (TextView) view.findViewById(R.id.introText);

        String intro = quanzi.getRemark();

        if(TextUtils.isEmpty(quanzi.getRemark())){
            intro = "暂无";
        }

        introText.setText(intro);

        return view;
    }


}
