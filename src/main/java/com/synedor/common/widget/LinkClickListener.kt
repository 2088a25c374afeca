package com.synedor.common.widget

import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

/**
 * [LinkInteractionListener] 구현체. 링크 클릭 시 콜백을 호출합니다.
 *
 * @param onClick LinkAnnotation 클릭 시 호출.
 */
class LinkClickListener(
    private val onClick: (LinkAnnotation) -> Unit,
) : LinkInteractionListener {

    override fun onClick(link: LinkAnnotation) {
        onClick.invoke(link)
    }

    override fun equals(other: Any?): Boolean =
        other is LinkClickListener && onClick == other.onClick

    override fun hashCode(): Int = onClick.hashCode()
}
